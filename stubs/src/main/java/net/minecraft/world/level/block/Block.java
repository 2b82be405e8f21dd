// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements ItemLike, net.neoforged.neoforge.common.extensions.IBlockExtension {
    /** Whether the block at {@code pos} can hold something on the centre of its {@code side}: any solid block can. */
    public static boolean canSupportCenter(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction side) { return !level.getBlockState(pos).isAir(); }
    /**
     * Always true here, whatever flag set is passed; the game's block is enabled only when its
     * required features are in the given set.
     */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet features) { return true; }
    /** Puts the reshaped state in place, or breaks the block when it reshaped to air. */
    public static void updateOrDestroy(net.minecraft.world.level.block.state.BlockState old,
                                       net.minecraft.world.level.block.state.BlockState updated,
                                       net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                       int flags, int recursion) {
        // The game's version also passes recursion on to destroyBlock and setBlock; this stub
        // ignores recursion.
        if (updated != old) {
            if (updated.isAir()) {
                level.destroyBlock(pos, (flags & 32) == 0);
            } else {
                level.setBlock(pos, updated, flags & ~32);
            }
        }
    }
    public void animateTick(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) { }
    /**
     * Only returns the state; the game's version also spawns break particles and sends a
     * block-destroy game event.
     */
    public net.minecraft.world.level.block.state.BlockState playerWillDestroy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.entity.player.Player player) { return state; }
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) { }
    public static net.minecraft.world.phys.shapes.VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return new net.minecraft.world.phys.shapes.VoxelShape(x1 >= x2 || y1 >= y2 || z1 >= z2, new net.minecraft.world.phys.AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)); }
    public static net.minecraft.world.phys.shapes.VoxelShape column(double width, double y1, double y2) { return box(8 - width / 2, y1, 8 - width / 2, 8 + width / 2, y2, 8 + width / 2); }
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final com.mojang.serialization.MapCodec<Block> CODEC = simpleCodec(Block::new);

    /** A codec of no fields that decodes to a block the factory makes from fresh properties. */
    public static <B extends Block> com.mojang.serialization.MapCodec<B> simpleCodec(java.util.function.Function<BlockBehaviour.Properties, B> factory) { return com.mojang.serialization.MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of())); }
    protected com.mojang.serialization.MapCodec<? extends Block> codec() { return CODEC; }

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    /** Drops what a broken block leaves, broken by nobody. */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity) { dropResources(state, level, pos, blockEntity, null); }
    /** On a server, posts the block's drops (none from loot; what listeners add) as a {@code BlockDropsEvent} with its breaker, then puts them in the level. */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity breaker) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, blockEntity, drops, breaker));
        drops.forEach(level::addFreshEntity);
    }

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        Identifier id = properties.id() != null ? properties.id().identifier() : BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** Drops {@code stack} as an item entity at the middle of {@code pos} (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike the game, the item is not given a random offset from the centre, and the
        // block-drops game rule is not checked.
        if (!level.isClientSide() && !stack.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
