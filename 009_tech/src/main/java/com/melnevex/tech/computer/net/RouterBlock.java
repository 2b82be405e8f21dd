package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.FacingComputerBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The router: a small computer with four network ports, powered from below. It faces the player
 * who placed it and glows while its kernel runs. */
public final class RouterBlock extends FacingComputerBlock<RouterBlockEntity> {
    public static final MapCodec<RouterBlock> CODEC = simpleCodec(RouterBlock::new);

    public RouterBlock(BlockBehaviour.Properties properties) {
        super(properties, NetContent.ROUTER_ENTITY, (router, level, state) -> router.serverTick(level));
    }

    @Override
    protected MapCodec<RouterBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean glows() {
        return true;
    }

    /** A click shows the router's ports and addresses; a sneaking click flips its power switch. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof RouterBlockEntity router)) return InteractionResult.PASS;
        if (level instanceof ServerLevel && player instanceof ServerPlayer sp) {
            if (sp.isShiftKeyDown()) router.toggleMasterPower();
            else sp.sendOverlayMessage(Component.literal(router.summary()));
        }
        return InteractionResult.SUCCESS;
    }
}
