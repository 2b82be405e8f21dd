// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPresets: only what this project calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
    public static final net.minecraft.resources.ResourceKey<WorldPreset> NORMAL = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_PRESET, net.minecraft.resources.Identifier.withDefaultNamespace("normal"));
}
