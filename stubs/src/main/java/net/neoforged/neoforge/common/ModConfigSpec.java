// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what this project calls.
package net.neoforged.neoforge.common;

/**
 * A config's settings with their defaults. The stand-in reads no file: every value holds its
 * default until {@link ConfigValue#set} changes it.
 */
public class ModConfigSpec {
    ModConfigSpec() {
    }

    /** Always true in the stand-in: the defaults stand in for a loaded file. */
    public boolean isLoaded() {
        return true;
    }

    public static class Builder {
        public Builder comment(String... lines) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        public Builder push(String section) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return new BooleanValue(defaultValue);
        }

        /**
         * Ignores min and max; NeoForge resets loaded values outside them.
         */
        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return new IntValue(defaultValue);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return new EnumValue<>(defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }

    public static class ConfigValue<T> {
        private T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * Works before loading; NeoForge throws until the config loads.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(defaultValue);
        }
    }
}
