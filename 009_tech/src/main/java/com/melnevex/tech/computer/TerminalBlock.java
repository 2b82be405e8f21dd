/*
 * Defines the computer block on the furnace block base, keeping its inherited facing and lit
 * properties and adding POWERED and ONLINE. Using the block opens a TerminalMenu for the block
 * entity at that position, and on the server that entity is ticked through
 * TerminalBlockEntity.tick. New blocks start powered and not online.
 */
package com.melnevex.tech.computer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The computer housing block. */
public final class TerminalBlock extends AbstractFurnaceBlock {
    public static final MapCodec<TerminalBlock> CODEC = simpleCodec(TerminalBlock::new);
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");

    public TerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The superclass constructor has already set the inherited defaults, so only the two new
        // properties are set here.
        registerDefaultState(defaultBlockState().setValue(POWERED, true).setValue(ONLINE, false));
    }

    @Override
    protected MapCodec<TerminalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call adds the inherited furnace properties, which the superclass's default
        // state needs in the definition.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, ONLINE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // No menu opens if the block entity is missing or of another type; the opening data is
        // written by TerminalMenu.writeOpening for this position and terminal.
        if (level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
            player.openMenu(terminal, buffer -> TerminalMenu.writeOpening(buffer, pos, terminal, ""));
        }
    }

    // Ticks only on the server, whether or not any menu is open.
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null when the type is not TERMINAL_ENTITY, so only terminal
        // entities receive this tick.
        return level.isClientSide() ? null : createTickerHelper(
                type,
                ComputerContent.TERMINAL_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> TerminalBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity)
        );
    }
}
