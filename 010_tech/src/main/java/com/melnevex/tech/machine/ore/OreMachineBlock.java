/*
 * Block for one ore machine at one tier. Each instance carries its OreMachine and Tier, which
 * decide its tier family, its occlusion shape and the data sent when its menu opens. Every machine
 * and tier creates the same OreMachineBlockEntity and ticks it only on the server.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.TierChassis;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Any of the three ore machines, at one tier. */
public final class OreMachineBlock extends AbstractFurnaceBlock implements TieredBlock {

    private final OreMachine machine;
    private final Tier tier;

    public OreMachineBlock(OreMachine machine, Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.machine = machine;
        this.tier = tier;
    }

    @Override
    protected MapCodec<OreMachineBlock> codec() {
        // simpleCodec supplies only the properties, so the codec is built for each block and
        // captures this block's machine and tier.
        return simpleCodec(properties -> new OreMachineBlock(machine, tier, properties));
    }

    public OreMachine machine() {
        return machine;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // The family is looked up by machine alone, so all tiers of one machine share it.
        return OreContent.family(machine);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // The shape depends on the tier number and FACING, so a turned machine gets the shape for
        // its own facing.
        return TierChassis.occlusion(tier.number(), state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OreMachineBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // The order, position then machine ordinal then tier number, is what OreMachineMenu's
        // network constructor reads back.
        if (level.getBlockEntity(pos) instanceof OreMachineBlockEntity be) {
            // The machine is sent by ordinal, so the opening data depends on the order of the
            // OreMachine constants; reordering them changes which machine a given number means.
            player.openMenu(be, buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeVarInt(machine.ordinal());
                buffer.writeVarInt(tier.number());
            });
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Every ore machine block makes the same MACHINE_ENTITY type, so this one check covers all
        // machines and tiers. The client gets no ticker.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        OreContent.MACHINE_ENTITY.get(),
                        (l, p, s, be) -> be.serverTick((ServerLevel) l, s));
    }
}
