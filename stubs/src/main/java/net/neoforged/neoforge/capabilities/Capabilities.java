// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static final class Energy {
        public static final BlockCapability<net.neoforged.neoforge.transfer.energy.EnergyHandler, net.minecraft.core.Direction> BLOCK =
                BlockCapability.createSided(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "energy_handler"), net.neoforged.neoforge.transfer.energy.EnergyHandler.class);
        private Energy() {}
    }

    public static final class Fluid {
        public static final ItemCapability<net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.fluid.FluidResource>, net.neoforged.neoforge.transfer.access.ItemAccess> ITEM =
                ItemCapability.create(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), cast(net.neoforged.neoforge.transfer.ResourceHandler.class), net.neoforged.neoforge.transfer.access.ItemAccess.class);
        public static final BlockCapability<net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.fluid.FluidResource>, net.minecraft.core.Direction> BLOCK =
                BlockCapability.createSided(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), cast(net.neoforged.neoforge.transfer.ResourceHandler.class));
        private Fluid() {}
    }

    public static final class Item {
        /** A vanilla container with no provider of its own answers as NeoForge's wrapper over its slots. */
        public static final BlockCapability<net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource>, net.minecraft.core.Direction> BLOCK =
                new BlockCapability<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "item_handler"), cast(net.neoforged.neoforge.transfer.ResourceHandler.class)) {
                    @Override
                    public net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> getCapability(net.minecraft.world.level.block.entity.BlockEntity be, net.minecraft.core.Direction side) {
                        var own = super.getCapability(be, side);
                        // With no provider, any Container whose class lies under net.minecraft is
                        // wrapped whole whatever the side; NeoForge registers vanilla providers
                        // per type and limits sided containers such as furnaces to each face's
                        // slots.
                        if (own != null || !(be instanceof net.minecraft.world.Container container) || !be.getClass().getName().startsWith("net.minecraft.")) return own;
                        return net.neoforged.neoforge.transfer.item.VanillaContainerWrapper.of(container);
                    }
                };
        private Item() {}
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> cast(Class<?> type) {
        return (Class<T>) type;
    }
}
