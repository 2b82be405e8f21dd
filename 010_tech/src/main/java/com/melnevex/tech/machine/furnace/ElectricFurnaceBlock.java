/*
 * Defines a tiered furnace block built on the vanilla furnace block, with its own block entity, a
 * server-only tick and a menu opened with extra data. The tier given at construction drives the
 * codec, the occlusion shape and the tier number sent with the menu.
 */
package com.melnevex.tech.machine.furnace;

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

/**
 * Electric version of the smelter.
 *
 * <p>Reuses {@link AbstractFurnaceBlock} and swaps in our own block entity
 * tick and a container-open routine that sends the position and tier to the client.
 */
public final class ElectricFurnaceBlock extends AbstractFurnaceBlock implements TieredBlock {
    /**
     * Each block rebuilt through the codec gets this same tier.
     */
    private final Tier tier;

    public ElectricFurnaceBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected MapCodec<ElectricFurnaceBlock> codec() {
        return simpleCodec(properties -> new ElectricFurnaceBlock(tier, properties));
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        return FactoryContent.FURNACES;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // The shape depends on both the tier number and the facing, so each tier and rotation can
        // occlude differently.
        return TierChassis.occlusion(tier.number(), state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricFurnaceBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the position holds no electric furnace entity, no menu opens.
        if (level.getBlockEntity(pos) instanceof ElectricFurnaceBlockEntity furnace) {
            player.openMenu(furnace, buffer -> {
                // The receiving side must read in this order: the block position first, then the
                // tier number as a var-int.
                buffer.writeBlockPos(pos);
                // Reads the tier from the block entity rather than from this block's own field.
                buffer.writeVarInt(furnace.tier().tier().number());
            });
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets a null ticker, so it never ticks. On the server the helper returns a
        // ticker only when the type matches the furnace entity type, and the ServerLevel cast
        // rests on that server-only branch.
        return level.isClientSide() ? null : createTickerHelper(
                type,
                FactoryContent.FURNACE_ENTITY.get(),
                (tickLevel, pos, blockState, blockEntity) -> blockEntity.serverTick((ServerLevel) tickLevel, blockState)
        );
    }
}
