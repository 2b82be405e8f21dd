/*
 * Makes the research lab a furnace-shaped block with the terminal's POWERED and ONLINE properties
 * added. When a player places it, the server records that player as the owner. A click opens the
 * terminal menu with the lab's opening data, and the server runs the shared terminal tick on the
 * lab's block entity.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * The research lab: a terminal that studies for whoever placed it. It carries the terminal's
 * POWERED and ONLINE states, opens the terminal screen, and ticks on the server.
 */
public final class ResearchLabBlock extends AbstractFurnaceBlock {
    public static final MapCodec<ResearchLabBlock> CODEC = simpleCodec(ResearchLabBlock::new);

    public ResearchLabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // defaultBlockState() already holds the defaults set by the super constructor, so only the
        // two terminal properties are set here: powered, not online.
        registerDefaultState(defaultBlockState().setValue(TerminalBlock.POWERED, true).setValue(TerminalBlock.ONLINE, false));
    }

    @Override
    protected MapCodec<ResearchLabBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the furnace's FACING and LIT, which the super constructor's default
        // state already uses; the terminal properties are added alongside them.
        super.createBlockStateDefinition(builder);
        builder.add(TerminalBlock.POWERED, TerminalBlock.ONLINE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResearchLabBlockEntity(pos, state);
    }

    /** The player who places the lab owns its research. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set only on the server and only when a Player does the placing. A lab
        // placed by any other entity gets no owner here.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ResearchLabBlockEntity lab) {
            lab.setOwner(player);
        }
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof ResearchLabBlockEntity lab) {
            // The opening data is whatever TerminalMenu.writeOpening writes for this position and
            // lab, with an empty string as its last argument.
            player.openMenu(lab, buffer -> TerminalMenu.writeOpening(buffer, pos, lab, ""));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The lab has no tick of its own. It runs TerminalBlockEntity.tick, only on the server and
        // only for the lab's entity type.
        return level.isClientSide() ? null : createTickerHelper(type, ResearchContent.LAB_ENTITY.get(),
                (tickLevel, tickPos, tickState, lab) -> TerminalBlockEntity.tick(tickLevel, tickPos, tickState, lab));
    }
}
