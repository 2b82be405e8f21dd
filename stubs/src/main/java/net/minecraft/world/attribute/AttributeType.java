// Stand-in for Minecraft's net.minecraft.world.attribute.AttributeType: only what this project calls.
package net.minecraft.world.attribute;

/** The value type of an environment attribute: how its states blend. */
public record AttributeType<T>(LerpFunction<T> stateChangeLerp) {
    public static final AttributeType<Float> FLOAT = new AttributeType<>((a, from, to) -> from + a * (to - from));
}
