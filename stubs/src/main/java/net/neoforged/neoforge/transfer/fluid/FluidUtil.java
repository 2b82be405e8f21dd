// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidUtil: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidUtil {
    /** Moves fluid between the held container and {@code handler}: the held container's fluid into the handler, else the handler's into the held container. */
    public static boolean interactWithFluidHandler(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos, net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> handler, net.minecraft.core.Direction side) {
        var held = net.neoforged.neoforge.transfer.access.ItemAccess.forPlayerInteraction(player, hand).getCapability(net.neoforged.neoforge.capabilities.Capabilities.Fluid.ITEM);
        return held != null && (move(held, handler) || move(handler, held));
    }

    /** Moves a fluid of {@code from} into {@code to}, as much as {@code to} takes and {@code from} gives at once; false when none moves. */
    private static boolean move(net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> from, net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> to) {
        for (int i = 0; i < from.size(); i++) {
            FluidResource fluid = from.getResource(i);
            if (fluid.isEmpty()) continue;
            int room;
            try (var probe = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) { room = to.insert(fluid, from.getAmountAsInt(i), probe); }
            try (var transaction = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
                int out = from.extract(i, fluid, room, transaction);
                if (out > 0 && to.insert(fluid, out, transaction) == out) { transaction.commit(); return true; }
            }
        }
        return false;
    }
}
