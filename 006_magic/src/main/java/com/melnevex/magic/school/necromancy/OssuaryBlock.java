package com.melnevex.magic.school.necromancy;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An ossuary altar — the necromancy {@link PracticeBlock}, burning bones as fuel and drawing on
 * the remains near it.
 */
public final class OssuaryBlock extends PracticeBlock {

    /** The base practice rate, per minute; doubled on soul ground. */
    public static final double DUST_A_MINUTE = 0.5;

    /** What a fed bone stands for: a minute of burning. */
    public static final int BONE_TICKS = 1200;

    /** The count shown with the empty-altar message. */
    public static final int DRAWS = 8;

    public OssuaryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.NECROMANCY;
    }

    @Override
    public Item reagent() {
        return NecroContent.GRAVE_DUST.get();
    }

    /** Drains the nearest remain into progress, then burns fuel; the rate doubles on soul soil
     *  or soul sand. */
    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity it) {
        // The nearest remain answers first, whether or not the pit has fuel.
        Remains.nearest(level, Vec3.atCenterOf(pos), 8).ifPresent(remain -> {
            if (Remains.spend(level, remain) && it.addProgress(1) > 0) {
                level.sendParticles(ParticleTypes.SOUL,
                    remain.pos().x, remain.pos().y + 0.3, remain.pos().z,
                    6, 0.2, 0.2, 0.2, 0.02);
            }
        });
        // Without 20 ticks of fuel the altar makes no practice progress, though the remain was
        // already drained.
        if (!it.burn(20)) return 0;
        // 0.5 a minute, or 1.0 on soul soil or soul sand.
        return DUST_A_MINUTE * (soulGround(level, pos) ? 2 : 1);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity it) {
        // The empty-altar message shows DRAWS alongside the reagent's name.
        if (it.fuel() <= 0)
            return say("ossuary.empty", reagentName(), DRAWS);
        boolean soul = soulGround(level, pos);
        // The fuel shown is in whole bones, e.g. 3000 ticks shows as 2.
        return say(soul ? "ossuary.soul" : "ossuary.grinding",
            perMinute(DUST_A_MINUTE * (soul ? 2 : 1)), reagentName(), it.fuel() / BONE_TICKS);
    }

    /** Whether soul soil or soul sand lies under the block. */
    public static boolean soulGround(ServerLevel level, BlockPos pos) {
        var below = level.getBlockState(pos.below());
        return below.is(Blocks.SOUL_SOIL) || below.is(Blocks.SOUL_SAND);
    }

    /** What a stack is worth as fuel, in ticks: a bone block counts as nine bones. Zero for
     *  anything but bone. */
    public static int boneTicks(ItemStack stack) {
        // A bone block is 9 × 1200 = 10800 ticks, nine minutes of burning.
        if (stack.is(Items.BONE_BLOCK)) return 9 * BONE_TICKS;
        return stack.is(Items.BONE) ? BONE_TICKS : 0;
    }

    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
                                                   ServerPlayer player, PracticeBlockEntity it) {
        int ticks = boneTicks(stack);
        // Anything but bone falls through to the base block's handling.
        if (ticks <= 0) return null;
        // A full altar still answers SUCCESS so the item is not used elsewhere, and nothing is
        // consumed.
        if (!it.addFuel(ticks)) {
            player.sendOverlayMessage(say("ossuary.full"));
            return InteractionResult.SUCCESS;
        }
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.BONE_BLOCK_PLACE, SoundSource.BLOCKS, 0.8f, 0.8f);
        player.sendOverlayMessage(say("ossuary.fed", it.fuel() / BONE_TICKS));
        return InteractionResult.SUCCESS;
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(LIT)) return;
        // Ash shows on about one tick in four while lit.
        if (random.nextInt(4) != 0) return;
        level.addParticle(ParticleTypes.WHITE_ASH,
            pos.getX() + 0.2 + random.nextDouble() * 0.6,
            pos.getY() + 1.05,
            pos.getZ() + 0.2 + random.nextDouble() * 0.6,
            0, 0.01, 0);
    }
}
