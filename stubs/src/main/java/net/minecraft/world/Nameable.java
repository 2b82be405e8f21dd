// Stand-in for Minecraft's net.minecraft.world.Nameable: only what this project calls.
package net.minecraft.world;

public interface Nameable {
    default boolean hasCustomName() { return getCustomName() != null; }

    default net.minecraft.network.chat.Component getCustomName() { return null; }
}
