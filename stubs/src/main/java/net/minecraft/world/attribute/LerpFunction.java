// Stand-in for Minecraft's net.minecraft.world.attribute.LerpFunction: only what this project calls.
package net.minecraft.world.attribute;

/** Blends two values of an attribute. */
@FunctionalInterface
public interface LerpFunction<T> {
    T apply(float alpha, T from, T to);
}
