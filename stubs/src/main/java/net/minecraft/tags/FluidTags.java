// Stand-in for Minecraft's net.minecraft.tags.FluidTags: only what this project calls.
package net.minecraft.tags;

public class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = TagKey.create(net.minecraft.core.registries.Registries.FLUID, net.minecraft.resources.Identifier.withDefaultNamespace("water"));
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = TagKey.create(net.minecraft.core.registries.Registries.FLUID, net.minecraft.resources.Identifier.withDefaultNamespace("lava"));
}
