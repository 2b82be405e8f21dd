// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidUtil: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidUtil {
    /** Moves fluid between the held container and {@code handler}; no stand-in item is a container, so nothing moves. */
    public static boolean interactWithFluidHandler(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos, net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> handler, net.minecraft.core.Direction side) { return false; }
}
