// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what this project calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A config's settings with their defaults. The stand-in reads no file: every value holds its
 * default until {@link ConfigValue#set} changes it.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Always true in the stand-in: the defaults stand in for a loaded file. */
    public boolean isLoaded() {
        return true;
    }

    public List<ConfigValue<?>> values() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            if (!path.isEmpty()) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String name(String key) {
            return path.isEmpty() ? key : String.join(".", path) + "." + key;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(name(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(name(key), defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(name(key), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue) {
            super(path, defaultValue);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue);
        }
    }
}
