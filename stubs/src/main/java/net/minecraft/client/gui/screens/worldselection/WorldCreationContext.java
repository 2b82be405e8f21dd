// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationContext: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

/** The settings a world is about to be created with: its options and dimensions. */
public record WorldCreationContext(net.minecraft.world.level.levelgen.WorldOptions options, net.minecraft.world.level.levelgen.WorldDimensions selectedDimensions) {
    /** Changes the dimensions, given the registries. */
    @FunctionalInterface
    public interface DimensionsUpdater extends java.util.function.BiFunction<net.minecraft.core.RegistryAccess, net.minecraft.world.level.levelgen.WorldDimensions, net.minecraft.world.level.levelgen.WorldDimensions> {
    }
}
