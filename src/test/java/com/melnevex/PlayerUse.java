package com.melnevex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A player's use of what it holds in its main hand on the top of a block, through its game mode, as the game runs a right click. */
public final class PlayerUse {

    public static InteractionResult onTop(ServerPlayer player, BlockPos pos) {
        // The hit is on the block's top face at its centre, with the hit point not inside the
        // block. Going through gameMode runs the same checks as a real right click.
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private PlayerUse() {}
}
