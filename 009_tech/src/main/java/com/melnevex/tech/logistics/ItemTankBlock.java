/*
 * Defines the item tank block, whose state carries a 0..4 fill level, an online flag and a joined
 * flag for each of the six faces. Its block entity ticks on the server only. Placing a different
 * block here or removing this one invalidates the grid model at the position. Using a held stack
 * inserts it into the tank's group inside one committed transaction and shrinks the hand by the
 * accepted count. An empty hand falls through to useWithoutItem, which opens the tank menu with a
 * snapshot written from the server.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * A placeable item tank. Tanks belong to a {@link TankGroup}; using an item on
 * one deposits it into the group, an empty hand opens the tank's menu.
 * Tiers differ by their size ratio.
 */
public final class ItemTankBlock extends BaseEntityBlock {
    /** Fill level, 0..4. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    /** Whether the tank is online. */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    /**
     * Per-face joined state, reusing the {@link PipeBlock} direction properties:
     * set where the neighbour on that face is the same tank block.
     */
    public static final Map<Direction, BooleanProperty> JOINED = PipeBlock.PROPERTY_BY_DIRECTION;

    /**
     * Fixed per block instance; perBlock is 16 times the ratio, so a ratio of 4 gives 64 per
     * block.
     */
    private final int ratio;
    private final int perBlock;

    public ItemTankBlock(int ratio, Properties properties) {
        super(properties);
        this.ratio = ratio;
        this.perBlock = 16 * ratio;
        BlockState state = stateDefinition.any()
                .setValue(FILL, 0)
                .setValue(ONLINE, false);
        for (BooleanProperty joined : JOINED.values()) {
            state = state.setValue(joined, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<ItemTankBlock> codec() {
        // The ratio is not part of Properties, so the codec captures it from this instance.
        return simpleCodec(properties -> new ItemTankBlock(ratio, properties));
    }

    public int ratio() {
        return ratio;
    }

    /** Capacity of one block at this tier. */
    public int perBlock() {
        return perBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property added here must also get a default in the constructor, which sets FILL,
        // ONLINE and all six joined flags.
        builder.add(FILL, ONLINE);
        JOINED.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) {
            // is(this) compares block identity, so a tank of another tier, being a different block
            // instance, does not count as joined.
            state = state.setValue(JOINED.get(d),
                    context.getLevel().getBlockState(context.getClickedPos().relative(d)).is(this));
        }
        return state;
    }

    /** Track whether the neighbour on each face is the same tank block. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // Each call covers the one face whose neighbour changed; the other faces keep their
        // values.
        return state.setValue(JOINED.get(direction), neighbourState.is(this));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no client ticker, and the helper yields no ticker when the entity type differs
        // from TANK_ENTITY.
        return level.isClientSide() ? null
                : createTickerHelper(type, LogisticsContent.TANK_ENTITY.get(),
                (l, pos, s, be) -> be.serverTick((ServerLevel) l));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The block check skips pure state changes such as fill, online or joined updates, so only
        // a real block change invalidates the grid.
        if (level instanceof ServerLevel server && !state.is(oldState.getBlock())) {
            GridManager.of(server).invalidate(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Removal always invalidates, before the vanilla neighbour updates run.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning this lets useWithoutItem handle an empty hand and open the menu.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel server) {
            TankGroup group = TankGroup.of(server, pos);
            // PASS lets other interactions proceed when the position has no group.
            if (group == null) return InteractionResult.PASS;
            if (!group.online()) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.tank.offline"));
                return InteractionResult.FAIL;
            }
            int moved;
            try (Transaction tx = Transaction.openRoot()) {
                // moved is the amount the group accepted; for example, a stack of 64 with room for
                // 40 moves 40 and leaves 24 in hand.
                moved = group.items(server).insert(ItemResource.of(stack), stack.getCount(), tx);
                tx.commit();
            }
            // A zero insert is reported as a full tank and the stack is left untouched.
            if (moved == 0) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.tank.full"));
                return InteractionResult.FAIL;
            }
            // Creative players keep their stack while the items are still deposited.
            if (!player.isCreative()) stack.shrink(moved);
            return InteractionResult.SUCCESS_SERVER;
        }
        // On the client nothing is inserted; the server's result decides the outcome.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens on the server only. If the block entity is missing, nothing opens, yet
        // SUCCESS is still returned.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
            player.openMenu(tank,
                    buffer -> ItemTankMenu.writeSnapshot(buffer, server, pos));
        }
        return InteractionResult.SUCCESS;
    }
}
