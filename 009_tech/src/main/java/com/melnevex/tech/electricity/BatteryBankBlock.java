/*
 * Defines the battery bank block: the CHARGE and FLOW properties shown on its face, a
 * BatteryBankBlockEntity for each bank, a click that opens that entity's menu, and a server-only
 * ticker. Each tick the ticker hands the entity the server level and the block's current state.
 */
package com.melnevex.tech.electricity;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A battery bank: stores energy from the wire and gives it back when the sources fall short. Its
 * face shows how full it is (CHARGE, 0 to 5) and which way energy flows (FLOW). The energy stays
 * with the item when broken ({@link ElectricityContent#STORED_ENERGY}).
 */
public final class BatteryBankBlock extends BaseEntityBlock {
    public static final MapCodec<BatteryBankBlock> CODEC = simpleCodec(BatteryBankBlock::new);
    /**
     * Six steps, 0 to 5. A new bank starts at 0 and IDLE.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 5);
    public static final EnumProperty<Flow> FLOW = EnumProperty.create("flow", Flow.class);

    /** Which way energy moved in the last few ticks. */
    public enum Flow implements StringRepresentable {
        IDLE, CHARGING, SUPPLYING;

        @Override
        public String getSerializedName() {
            // Lower-cased with Locale.ROOT, so the names stay idle, charging and supplying in any
            // locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public BatteryBankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(CHARGE, 0).setValue(FLOW, Flow.IDLE));
    }

    @Override
    protected MapCodec<BatteryBankBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CHARGE, FLOW);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL has the block drawn from its block-state model, where CHARGE and FLOW can be
        // shown.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BatteryBankBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BatteryBankBlockEntity bank)) return InteractionResult.PASS;
        // Only the server opens the menu, and it writes the bank's position into the opening data.
        // The client still answers SUCCESS.
        if (!level.isClientSide()) player.openMenu(bank, buffer -> buffer.writeBlockPos(pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper gives one only when the
        // type is the bank's entity type, so the tick always runs on a ServerLevel and gets the
        // state current at that tick.
        return level.isClientSide() ? null : createTickerHelper(type, ElectricityContent.BATTERY_BANK_ENTITY.get(),
                (tickLevel, pos, blockState, bank) -> bank.serverTick((ServerLevel) tickLevel, blockState));
    }
}
