/*
 * Defines the tank block whose placed copies join into one connected group. Placement and
 * neighbour shape updates set the six JOINED flags by testing whether each adjacent block is this
 * same block. Placing or removing a tank invalidates the grid at that position, and a ticker
 * drives the block entity on the server only. Using a fluid container on any member resolves the
 * group through TankGroup.fluidAt and transfers against the group's combined handler, and is
 * refused while the group is offline. Any other held item, or an empty hand, opens the group menu
 * with a snapshot written by FluidTankMenu.writeSnapshot.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridManager;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

/**
 * Fluid tank block: right-clicking any member with a fluid container fills or drains the whole connected
 * tank group. The {@code fill} and {@code liquid} properties drive the rendered contents, and the
 * {@code JOINED} faces mark neighbouring tank blocks so a group renders as one solid.
 */
public final class FluidTankBlock extends BaseEntityBlock {

    /** Buckets of capacity per ratio step. */
    public static final int BUCKETS_PER_RATIO = 16;

    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    public static final IntegerProperty LIQUID = IntegerProperty.create("liquid", 0, 3); // 0 none/other, 1 water, 2 lava, 3 steam
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    public static final Map<Direction, BooleanProperty> JOINED = PipeBlock.PROPERTY_BY_DIRECTION;

    /**
     * Capacity multiplier for this block instance; it fixes perBlock and is carried into the
     * codec.
     */
    private final int ratio;
    private final int perBlock;

    public FluidTankBlock(int ratio, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratio = ratio;
        // Capacity in mB of one block; with BUCKET_VOLUME 1000 and ratio 2 this is 1000 * 16 * 2 =
        // 32000 mB, or 32 buckets.
        this.perBlock = FluidType.BUCKET_VOLUME * BUCKETS_PER_RATIO * ratio;
        // The properties are already registered here because createBlockStateDefinition runs
        // inside the super constructor; every face starts unjoined until placement checks the
        // neighbours.
        BlockState d = stateDefinition.any()
                .setValue(FILL, 0)
                .setValue(LIQUID, 0)
                .setValue(ONLINE, false);
        for (BooleanProperty joined : JOINED.values()) d = d.setValue(joined, false);
        registerDefaultState(d);
    }

    @Override
    protected MapCodec<FluidTankBlock> codec() {
        // Properties alone cannot carry the ratio, so the codec rebuilds the block with this
        // instance's ratio.
        return simpleCodec(properties -> new FluidTankBlock(ratio, properties));
    }

    public int ratio() {
        return ratio;
    }

    public int perBlock() {
        return perBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL, LIQUID, ONLINE);
        // Adds one boolean per direction, so a state has FILL, LIQUID, ONLINE and six joined
        // faces.
        JOINED.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) {
            // is(this) matches only this exact block instance, so an adjacent tank built with a
            // different ratio is a different block and is not marked joined.
            state = state.setValue(JOINED.get(d),
                    context.getLevel().getBlockState(context.getClickedPos().relative(d)).is(this));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction direction,
            BlockPos neighbourPos,
            BlockState neighbourState,
            RandomSource random) {
        // Only the face toward the changed neighbour is recomputed; the other five flags keep
        // their values.
        return state.setValue(JOINED.get(direction), neighbourState.is(this));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and the server lambda casts to ServerLevel because this
        // branch runs only when the level is not client side.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        LogisticsContent.FLUID_TANK_ENTITY.get(),
                        (tickLevel, tickPos, tickState, tank) -> tank.serverTick((ServerLevel) tickLevel));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The block check skips property-only changes, such as the FILL and LIQUID updates made by
        // the block entity, so those do not invalidate the grid.
        if (level instanceof ServerLevel serverLevel && !state.is(oldState.getBlock())) {
            GridManager.of(serverLevel).invalidate(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The grid is invalidated before the default neighbour handling runs.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem, which opens the menu.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (ItemAccess.forPlayerInteraction(player, hand)
                .getCapability(Capabilities.Fluid.ITEM)
                == null) return InteractionResult.TRY_WITH_EMPTY_HAND; // not a fluid container → fall through to useWithoutItem
        // The client only reports success; the transfer itself is done on the server.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        TankGroup group = TankGroup.fluidAt(serverLevel, pos);
        // A tank that belongs to no group does nothing here.
        if (group == null) return InteractionResult.PASS;
        if (!group.online()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.fluid_tank.offline"));
            return InteractionResult.FAIL;
        }
        // The transfer runs against the whole group's fluid handler, so filling or draining can
        // touch every member, not only the clicked block.
        if (FluidUtil.interactWithFluidHandler(player, hand, pos, group.fluids(serverLevel), null)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // When nothing could be moved, the player is told what the group holds, or that it holds
        // nothing.
        FluidResource held = group.fluid(serverLevel);
        player.sendOverlayMessage(held.isEmpty()
                ? Component.translatable("message.melnevex_tech.fluid_tank.nothing")
                : Component.translatable("message.melnevex_tech.fluid_tank.holds", held.getHoverName()));
        return InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
            // The extra-data writer fills the buffer that the client-side FluidTankMenu
            // constructor reads, so both must keep the same field order.
            player.openMenu(tank, buf -> FluidTankMenu.writeSnapshot(buf, serverLevel, pos));
        }
        // Returns SUCCESS on both sides, even when no tank block entity is found.
        return InteractionResult.SUCCESS;
    }
}
