package com.melnevex.tech.electricity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Copper wire: joins to wire of its colour and to any electric node or control terminal beside it
 * ({@link CopperWireGeometry}). Its gauge ({@link WireGauge}) sets what it carries; bare wire of an
 * exposed gauge shocks whoever walks into it while energized, insulated wire (rubber) never does,
 * and insulated wire takes a dye colour so runs of different colours stay apart.
 */
public final class CopperWireBlock extends Block {
    /**
     * Tiers 1 to 4, turned into a WireGauge by fromTier.
     */
    public static final IntegerProperty GAUGE = IntegerProperty.create("gauge", 1, 4);
    public static final BooleanProperty INSULATED = BooleanProperty.create("insulated");
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    public CopperWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New wire is gauge 1, bare, black and joined on no face.
        BlockState state = stateDefinition.any().setValue(GAUGE, 1).setValue(INSULATED, false).setValue(COLOR, DyeColor.BLACK);
        for (Direction d : Direction.values()) state = state.setValue(CopperWireGeometry.property(d), false);
        registerDefaultState(state);
    }

    /** Wire joins wire of the same colour only; bare and undyed wire are black. */
    public static boolean colorsConnect(DyeColor a, DyeColor b) {
        // Only identical colours join, so bare wire joins only black wire.
        return a == b;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GAUGE, INSULATED, COLOR);
        for (Direction d : Direction.values()) builder.add(CopperWireGeometry.property(d));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A placed wire joins faces from its neighbours straight away.
        return CopperWireGeometry.refreshed(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CopperWireGeometry.shape(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Capabilities of the neighbour may not be settled yet; a tick next round rechecks every face.
        ticks.scheduleTick(pos, this, 1);
        // The state is left as it is here; the scheduled tick applies any change.
        return state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a new wire schedules a recheck, not a state change of the same wire. The client
        // schedules nothing.
        if (!level.isClientSide() && !oldState.is(this)) level.scheduleTick(pos, this, 1);
    }

    /** A scheduled recheck: every face is joined again from what is beside it now. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState refreshed = CopperWireGeometry.refreshed(level, pos, state);
        // The state is set only when a face changed, and only clients are told (UPDATE_CLIENTS,
        // with no neighbour update flag).
        if (refreshed != state) level.setBlock(pos, refreshed, Block.UPDATE_CLIENTS);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // The runtime's record of this wire is cleared after the neighbours are updated.
        ElectricityRuntime.clearWire(level, pos);
    }

    /** Bare wire of an exposed gauge shocks while energized. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean pastEdges) {
        // Only living entities are shocked, on the server, by bare wire whose gauge is not
        // touch-safe. shockIfLive decides whether the wire is live.
        if (level instanceof ServerLevel server && entity instanceof LivingEntity living
                && !state.getValue(INSULATED) && !WireGauge.fromTier(state.getValue(GAUGE)).touchSafe) {
            ElectricityRuntime.shockIfLive(server, pos, living);
        }
    }
}
