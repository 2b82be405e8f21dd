/*
 * Furnace-style block bound to one gas machine kind and one tier, both fixed at construction and
 * reused when the codec rebuilds it. Opening it sends a menu whose extra data (position, machine
 * ordinal, tier number) is read back, in that order, by GasMachineMenu's buffer constructor.
 * Ticking happens only on the server, where each tick is handed to the block entity's serverTick.
 */
package com.melnevex.tech.pressure;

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

/** Any of the three gas machines, at one tier. */
public final class GasMachineBlock extends AbstractFurnaceBlock implements TieredBlock {

    /**
     * Identity of this block; every registered block carries its own pair, and the codec copies
     * the same pair into any decoded instance.
     */
    private final GasMachine machine;
    private final Tier tier;

    public GasMachineBlock(GasMachine machine, Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.machine = machine;
        this.tier = tier;
    }

    @Override
    protected MapCodec<GasMachineBlock> codec() {
        // Only the properties come from serialized data; machine and tier are captured from this
        // instance, so a decoded block keeps the same machine and tier.
        return simpleCodec(properties -> new GasMachineBlock(machine, tier, properties));
    }

    public GasMachine machine() {
        return machine;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // The family depends only on the machine, so all tiers of one machine share it.
        return PressureContent.family(machine);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // The occlusion shape changes with both the tier number and the facing, e.g. tier 3 facing
        // north differs from tier 3 facing east.
        return TierChassis.occlusion(tier.number(), state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GasMachineBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the position holds no GasMachineBlockEntity, nothing opens.
        if (level.getBlockEntity(pos) instanceof GasMachineBlockEntity be) {
            player.openMenu(be, buffer -> {
                // Write order must match the reads in GasMachineMenu: position, then machine
                // ordinal, then tier number.
                buffer.writeBlockPos(pos);
                buffer.writeVarInt(machine.ordinal());
                buffer.writeVarInt(tier.number());
            });
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; the client gets no ticker, and createTickerHelper hands out
        // the lambda only when the type matches.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        PressureContent.GAS_MACHINE_ENTITY.get(),
                        (l, p, s, be) -> be.serverTick((ServerLevel) l, s));
    }
}
