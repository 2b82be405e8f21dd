// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<T> {
    private final AttributeType<T> type;
    private final T defaultValue;

    public EnvironmentAttribute(AttributeType<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public AttributeType<T> type() { return type; }

    public T defaultValue() { return defaultValue; }
}
