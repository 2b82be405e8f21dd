// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: only what this project calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
    /** Posts the right-click-on-block event and returns it, as the game does before any use. */
    public static net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock onRightClickBlock(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.BlockHitResult hit) {
        // Ignores hit; NeoForge's event carries the hit.
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, pos);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
