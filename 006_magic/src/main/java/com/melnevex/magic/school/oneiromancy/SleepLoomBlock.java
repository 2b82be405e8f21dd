package com.melnevex.magic.school.oneiromancy;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The sleep loom: the school's practice block. It weaves dream thread only while a dreamer lies
 * asleep in the bed beneath it, and offerings made at it go to incubation.
 */
public final class SleepLoomBlock extends PracticeBlock {

    /** How far below the loom it looks for the bed it is set over. */
    public static final int REACH = 3;

    /** The loom hangs in the top of its block. */
    private static final VoxelShape SHAPE = Block.box(1, 10, 1, 15, 16, 15);

    public SleepLoomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.ONEIROMANCY;
    }

    @Override
    public Item reagent() {
        return OneiroContent.DREAM_THREAD.get();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The rate is zero whenever no player sleeps in the bed under this loom.
        ServerPlayer sleeper = sleeperUnder(level, pos);
        // No sleeper, no thread.
        return sleeper == null ? 0 : Dreams.threadRate(sleeper);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        BlockPos bed = bedUnder(level, pos);
        // The reasons are checked in order: missing bed, then an absent or idle sleeper, then
        // active weaving.
        if (bed == null) {
            return say("loom.no_bed", REACH, reagentName());
        }
        ServerPlayer sleeper = sleeperUnder(level, pos);
        double rate = sleeper == null ? 0 : Dreams.threadRate(sleeper);
        if (sleeper == null || rate <= 0) {
            return say("loom.waiting", reagentName());
        }
        return say(Dreams.lucid(sleeper) ? "loom.lucid" : "loom.weaving",
                perMinute(rate), reagentName(), sleeper.getName());
    }

    @Override
    protected @Nullable InteractionResult useExtra(
            ItemStack stack, ServerLevel level, BlockPos pos, ServerPlayer player, PracticeBlockEntity practice) {
        // Offerings at the loom are handled by incubation.
        return Incubation.offer(stack, level, pos, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The loom has no collision, so players and the bed search below both pass through it.
        return Shapes.empty();
    }

    /**
     * The head of the bed the loom is set over — within three blocks below it, foot or head —
     * or {@code null}. Not air, only clearance: a torch in the gap does not break the set.
     */
    public static @Nullable BlockPos bedUnder(Level level, BlockPos loom) {
        // Scans downward through up to REACH blocks and stops at the first block that has
        // collision.
        for (int dy = 1; dy <= REACH; dy++) {
            BlockPos at = loom.below(dy);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof AbstractBedBlock) {
                // Return the head: a sleeping player's sleeping position is the head, so
                // "asleep under this loom" is one comparison against it.
                return head(state, at);
            }
            if (!state.getCollisionShape(level, at).isEmpty()) {
                return null;
            }
        }
        return null;
    }

    /**
     * The loom set above the bed whose head is at {@code head} — searched above the head and the
     * foot both, up to the first block with collision — or {@code null}.
     */
    public static @Nullable BlockPos loomOver(Level level, BlockPos head) {
        BlockState state = level.getBlockState(head);
        // From a head half, the foot lies opposite the facing; any other block is searched as if
        // it were both halves.
        BlockPos foot = state.getBlock() instanceof AbstractBedBlock
                && state.getValue(AbstractBedBlock.PART) == BedPart.HEAD
                ? head.relative(state.getValue(AbstractBedBlock.FACING).getOpposite()) : head;
        // Each half is scanned separately, and a solid block ends only the scan for that half.
        for (BlockPos half : new BlockPos[] {head, foot}) {
            for (int dy = 1; dy <= REACH; dy++) {
                BlockPos at = half.above(dy);
                BlockState above = level.getBlockState(at);
                if (above.getBlock() instanceof SleepLoomBlock) {
                    return at;
                }
                if (!above.getCollisionShape(level, at).isEmpty()) {
                    break;
                }
            }
        }
        return null;
    }

    /** The dreamer this loom's rite is about: asleep in the bed beneath it, nowhere else. */
    public static @Nullable ServerPlayer sleeperUnder(ServerLevel level, BlockPos loom) {
        BlockPos head = bedUnder(level, loom);
        if (head == null) {
            return null;
        }
        for (ServerPlayer player : level.players()) {
            // Compared against the bed's head because a sleeping player's sleeping position is the
            // head.
            if (player.isSleeping() && player.getSleepingPos().map(head::equals).orElse(false)) {
                return player;
            }
        }
        return null;
    }

    /**
     * A foot half faces toward its head, so stepping along FACING reaches the head.
     */
    private static BlockPos head(BlockState bed, BlockPos pos) {
        return bed.getValue(AbstractBedBlock.PART) == BedPart.HEAD
                ? pos : pos.relative(bed.getValue(AbstractBedBlock.FACING));
    }
}
