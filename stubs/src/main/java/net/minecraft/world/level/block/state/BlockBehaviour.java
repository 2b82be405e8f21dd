// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected void entityInside(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean pastEdges) { }
    protected net.minecraft.world.level.block.RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) { return net.minecraft.world.level.block.RenderShape.MODEL; }
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.Rotation rotation) { return state; }
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.Mirror mirror) { return state; }
    protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) { return net.minecraft.world.level.material.FluidState.EMPTY; }
    protected void neighborChanged(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) { }
    protected net.minecraft.world.level.block.state.BlockState updateShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos neighborPos, net.minecraft.world.level.block.state.BlockState neighborState, net.minecraft.util.RandomSource random) { return state; }
    protected net.minecraft.world.phys.shapes.VoxelShape getOcclusionShape(net.minecraft.world.level.block.state.BlockState state) { return net.minecraft.world.phys.shapes.Shapes.block(); }
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return properties.hasCollision ? getShape(state, level, pos, context) : net.minecraft.world.phys.shapes.Shapes.empty(); }
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) { return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND; }
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return net.minecraft.world.phys.shapes.Shapes.block(); }
    protected boolean canSurvive(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) { return true; }
    protected void affectNeighborsAfterRemoval(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, boolean movedByPiston) { }
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The blast resistance the properties gave. */
    public float explosionResistance() { return properties().explosionResistance; }

    public Properties properties() {
        return properties;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tick(state, level, pos, random);
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** How a block is made: plain values the stand-in keeps. */
    public static class Properties {
        /**
         * The reaction is ignored in this stub, so getPistonPushReaction stays NORMAL. Minecraft
         * stores it in the properties instead.
         */
        public Properties pushReaction(net.minecraft.world.level.material.PushReaction reaction) { return this; }
        /**
         * Nothing is recorded in this stub. In Minecraft this flag lets lava set the block on
         * fire.
         */
        public Properties ignitedByLava() { return this; }
        net.minecraft.world.level.material.MapColor mapColor = net.minecraft.world.level.material.MapColor.NONE;
        boolean noLootTable;
        public Properties mapColor(net.minecraft.world.level.material.MapColor color) { this.mapColor = color; return this; }
        /**
         * The instrument is ignored in this stub. In Minecraft it sets the sound of a note block
         * standing on this block.
         */
        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) { return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        SoundType soundType;
        boolean isRandomlyTicking;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean requiresCorrectToolForDrops;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }
    }

    /** One state of a block: its property values, and the block's behaviour called on it. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        /** Slime and honey drag their neighbours along with a piston. */
        public boolean isStickyBlock() { return getBlock() == net.minecraft.world.level.block.Blocks.SLIME_BLOCK; }
        /**
         * This is always NORMAL in this stub, whatever the block was built with. Minecraft returns
         * the reaction given to Properties.pushReaction, such as DESTROY or BLOCK.
         */
        public net.minecraft.world.level.material.PushReaction getPistonPushReaction() { return net.minecraft.world.level.material.PushReaction.NORMAL; }
        /** A block a piston broke; the stand-in's blocks leave nothing behind. */
        public void onDestroyedByPushReaction(Level level, BlockPos pos, net.minecraft.core.Direction pushDirection, net.minecraft.world.level.material.FluidState fluid) { }
        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) { getBlock().affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston); }
        public void handleNeighborChanged(Level level, BlockPos pos, net.minecraft.world.level.block.Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) { getBlock().neighborChanged(asState(), level, pos, neighbor, orientation, movedByPiston); }
        /** The stand-in's blocks keep no shape that depends on their neighbours, so nothing is updated. */
        public void updateNeighbourShapes(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int flags) { }
        public void updateIndirectNeighbourShapes(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int flags) { }
        /** The share of the block one tick of mining takes off: instant for zero hardness, none for unbreakable. */
        public float getDestroyProgress(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
            float hardness = getDestroySpeed(level, pos);
            if (hardness < 0) return 0.0F;
            // This stub ignores the player's dig speed and whether the tool suits the block.
            // Hardness 1.5 gives 1 / 1.5 / 30, about 0.022 a tick, so the block breaks in 45
            // ticks. Minecraft multiplies by the player's dig speed, and divides by 100 instead of
            // 30 when the block needs a tool the player lacks.
            return hardness == 0 ? 1.0F : 1.0F / hardness / 30.0F;
        }
        /**
         * This is always null in this stub. Minecraft asks the block, so a block whose block
         * entity provides a menu returns that block entity.
         */
        public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.Level level, BlockPos pos) { return null; }
        /** Whether a comparator can read this block; the stand-in's blocks hold nothing it reads. */
        public boolean hasAnalogOutputSignal() { return false; }
        public int getAnalogOutputSignal(Level level, BlockPos pos, net.minecraft.core.Direction direction) { return 0; }
        /** This state as its block reshapes it after a neighbour changed. */
        public BlockState updateShape(net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks,
                                      BlockPos pos, net.minecraft.core.Direction direction, BlockPos neighborPos,
                                      BlockState neighborState, net.minecraft.util.RandomSource random) {
            return getBlock().updateShape(asState(), level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        /** NeoForge's notice that a neighbouring block entity changed; the stand-in's blocks ignore it. */
        public void onNeighborChange(net.minecraft.world.level.LevelReader level, BlockPos pos, BlockPos neighbor) {
        }

        /** Whether redstone power passes through this block: any block with collision. */
        public boolean isRedstoneConductor(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
            return isSolid();
        }

        /** Whether the block reacts to weak power changes next to it (comparators do); none here. */
        public boolean getWeakChanges(net.minecraft.world.level.LevelReader level, BlockPos pos) {
            return false;
        }
        /** Whether the state blocks light at its faces: solid blocks that were not made without occlusion. */
        public boolean canOcclude() { return !isAir() && getBlock().properties().canOcclude; }
        /** How much light drops passing through: 15 for an occluding solid block, 0 otherwise. */
        public int getLightDampening() { return canOcclude() && isSolid() ? 15 : 0; }
        public boolean useShapeForLightOcclusion() { return false; }
        public net.minecraft.world.phys.shapes.VoxelShape getFaceOcclusionShape(net.minecraft.core.Direction face) { return canOcclude() ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.empty(); }
        public boolean hasDynamicLightEmission() { return false; }
        public int getLightEmission(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return getBlock().getLightEmission(asState(), level, pos); }
        public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) { return getBlock().useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit); }
        /**
         * In this stub any block without collision can be replaced, including torches and flowers.
         * In Minecraft only blocks built with Properties.replaceable() can be replaced.
         */
        public boolean canBeReplaced() { return !isSolid(); }
        public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return isAir() ? net.minecraft.world.level.material.MapColor.NONE : getBlock().properties().mapColor; }
        public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) { return canBeReplaced(); }
        public net.minecraft.world.level.material.FluidState getFluidState() { return getBlock().getFluidState(asState()); }
        public boolean hasBlockEntity() { return getBlock() instanceof net.minecraft.world.level.block.EntityBlock; }
        public float getDestroySpeed(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return getBlock().properties().destroyTime(); }
        /**
         * This is true for every block with collision in this stub, including glass and other
         * blocks made with noOcclusion. In Minecraft a block that does not occlude never renders
         * solid.
         */
        public boolean isSolidRender() { return isSolid(); }
        public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) { return getBlock().canSurvive(asState(), level, pos); }
        public boolean isValidSpawn(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.entity.EntityType<?> type) { return isSolid(); }
        public boolean is(net.minecraft.tags.TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(getBlock()).is(tag); }
        public boolean isSolid() { return !isAir() && getBlock().properties().hasCollision; }
        public net.minecraft.core.Holder<Block> typeHolder() { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(getBlock()); }
        /** Whether its collision shape fills the whole block; solid blocks do in the stand-in. */
        public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).isFullBlock(); }
        public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return isSolid(); }
        public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return getBlock().getCollisionShape(asState(), level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty()); }
        public net.minecraft.world.level.block.SoundType getSoundType() { return getBlock().properties().soundType != null ? getBlock().properties().soundType : net.minecraft.world.level.block.SoundType.STONE; }
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) { return getBlock().rotate(asState(), rotation); }
        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }
    }
}
