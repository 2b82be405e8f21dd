// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what this project calls.
package net.minecraft.world.level.material;

/** The vanilla fluids, registered under minecraft:NAME with their fluid tags (water and lava in their own). */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(), null);
    public static final FlowingFluid WATER = register("water", new FlowingFluid(), net.minecraft.tags.FluidTags.WATER);
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(), net.minecraft.tags.FluidTags.LAVA);

    private static <T extends Fluid> T register(String name, T fluid, net.minecraft.tags.TagKey<Fluid> tag) {
        net.minecraft.core.Holder.Reference<Fluid> holder = net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.FLUID)
                .register(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.FLUID, net.minecraft.resources.Identifier.withDefaultNamespace(name)), fluid);
        if (tag != null) {
            holder.bindTags(java.util.List.of(tag));
        }
        return fluid;
    }
}
