package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.FacingComputerBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The console: a screen and keyboard that shows any rack chassis or router it reaches over data
 * cable. It faces the player who placed it; power comes in at the back.
 */
public final class ConsoleBlock extends FacingComputerBlock<ConsoleBlockEntity> {
    public static final MapCodec<ConsoleBlock> CODEC = simpleCodec(ConsoleBlock::new);

    public ConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties, RackContent.CONSOLE_ENTITY, (console, level, state) -> console.serverTick(level));
    }

    @Override
    protected MapCodec<ConsoleBlock> codec() {
        return CODEC;
    }

    /** Opens the screen of the selected target; the console tells the player when it can't. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof ConsoleBlockEntity console)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) console.open(sp);
        return InteractionResult.SUCCESS;
    }
}
