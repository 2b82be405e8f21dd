/*
 * Serves as one furnace-style block for the pump, boiler and turbine, with its Kind choosing the
 * block entity, the ticker's entity type and the occlusion tier. Interaction opens the block
 * entity's menu when it provides one. On the server, the ticker hands each tick to the entity's
 * Machine.serverTick.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.machine.base.TierChassis;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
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
 * Shared furnace block for the three steam machines: it opens the machine's
 * menu and delegates ticking to the block entity.
 */
public final class SteamMachineBlock extends AbstractFurnaceBlock {
    /**
     * Each kind carries the tier passed to TierChassis.occlusion: the pump draws tier 1, and the
     * boiler and turbine tier 2.
     */
    public enum Kind {
        PUMP(1),
        BOILER(2),
        TURBINE(2);

        private final int drawnTier;

        Kind(int drawnTier) {
            this.drawnTier = drawnTier;
        }

        public int drawnTier() {
            return drawnTier;
        }
    }

    private final Kind kind;

    public SteamMachineBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    protected MapCodec<SteamMachineBlock> codec() {
        // The kind is captured from this instance, because the codec only decodes properties, so a
        // decoded block takes the kind of the block whose codec produced it.
        return simpleCodec(properties -> new SteamMachineBlock(kind, properties));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return TierChassis.occlusion(kind.drawnTier(), state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (kind) {
            case PUMP -> new WaterPumpBlockEntity(pos, state);
            case BOILER -> new BoilerBlockEntity(pos, state);
            case TURBINE -> new SteamTurbineBlockEntity(pos, state);
        };
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the entity here is not a MenuProvider, the interaction does nothing.
        if (level.getBlockEntity(pos) instanceof MenuProvider machine) {
            player.openMenu(machine, pos);
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so machine logic runs only on the server.
        if (level.isClientSide()) {
            return null;
        }
        BlockEntityType<?> mine = switch (kind) {
            case PUMP -> SteamContent.PUMP_ENTITY.get();
            case BOILER -> SteamContent.BOILER_ENTITY.get();
            case TURBINE -> SteamContent.TURBINE_ENTITY.get();
        };
        // The ticker is returned only when the requested type is this kind's registered entity
        // type, and the cast to Machine depends on that entity implementing it; the ServerLevel
        // cast holds because clients returned earlier.
        return type == mine
                ? (l, p, s, be) -> ((Machine) be).serverTick((ServerLevel) l, s)
                : null;
    }

    /** The tick every steam machine shares. */
    public interface Machine {
        void serverTick(ServerLevel level, BlockState state);
    }
}
