package com.melnevex.magic.school.time;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Time practice block: the sand runs only during the dusk window ({@link #DUSK_FROM}–{@link #DUSK_TO});
 * outside it, and on fixed-time skies, {@link #rate} is {@code 0.0} and {@link #why} says why.
 *
 * <p>Using it without sneaking also pays down the player's {@code time_debt} with Tuft
 * ({@link #payOff}): one Tuft buys {@link #DEBT_SECONDS_PER_TUFT} seconds of debt.
 */
public final class HourglassBlock extends PracticeBlock {

    public static final int DUSK_FROM = 11500, DUSK_TO = 13500;
    public static final double SAND_A_MINUTE = 3.0;
    public static final double DEBT_SECONDS_PER_TUFT = 2.0;

    public HourglassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.TIME;
    }

    @Override
    public Item reagent() {
        return TimeContent.HOURGLASS_SAND.get();
    }

    /** Whether the time of day lies in the dusk window; -1 (fixed sky) never does. */
    public static boolean dusk(int timeOfDay) {
        // The lower bound is inclusive and the upper bound exclusive. Any negative value,
        // including the fixed-sky -1, falls outside the window.
        return timeOfDay >= DUSK_FROM && timeOfDay < DUSK_TO;
    }

    static int timeOfDay(ServerLevel level, BlockPos pos) {
        // The fixed-sky marker -1 lets why() report a sky that never reaches dusk, rather than
        // waiting for it.
        return level.dimensionType().hasFixedTime() ? -1 : LocalTime.timeOfDay(level, pos.getX() + 0.5);
    }

    /** Sand per minute at the given time of day: {@link #SAND_A_MINUTE} at dusk, otherwise {@code 0.0}. */
    public static double rateAt(int timeOfDay) {
        return dusk(timeOfDay) ? SAND_A_MINUTE : 0.0;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        return rateAt(timeOfDay(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        int t = timeOfDay(level, pos);
        if (t < 0) return say("hourglass.no_dusk", reagentName());
        if (dusk(t)) return say("hourglass.running", perMinute(SAND_A_MINUTE), reagentName(), DayClock.hhmm(t));
        return say("hourglass.waiting", reagentName(),
                DayClock.hhmm(t), DayClock.hhmm(DUSK_FROM), DayClock.hhmm(DUSK_TO));
    }

    /** A plain (non-sneaking) use pays down time debt, then falls through to the practice behaviour. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only server-side plain uses pay debt. Sneaking goes straight to the practice behaviour,
        // which runs in both cases.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && !sp.isShiftKeyDown()) {
            payOff(server, pos, sp);
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    /**
     * Pays the player's {@code time_debt} down with Tuft, as far as the Tuft reaches. Returns the
     * seconds of debt paid; 0 when there is no debt or nothing could be spent.
     */
    public static double payOff(ServerLevel level, BlockPos pos, ServerPlayer player) {
        Condition debt = Conditions.get(player, TimeContent.TIME_DEBT.getId()).orElse(null);
        if (debt == null) return 0;
        long now = level.getGameTime();
        // Ticks become seconds. Remaining time is clamped at zero so an overdue condition counts
        // as no debt.
        double owedSeconds = Math.max(0, debt.remaining(now)) / 20.0;
        // At 2 debt seconds per Tuft, 10 owed seconds need 5 Tuft. The spend is capped at what the
        // player holds, so the debt can be paid partly.
        double tuft = Math.min(owedSeconds / DEBT_SECONDS_PER_TUFT, Tuft.get(player));
        // Amounts of 0.01 Tuft or less are treated as nothing to spend. A failed spend also
        // reports a shortfall and pays nothing.
        if (tuft <= 0.01 || !Tuft.spend(player, (float) tuft)) {
            player.sendOverlayMessage(say("hourglass.debt_short", Say.n(owedSeconds / DEBT_SECONDS_PER_TUFT), Say.n(owedSeconds)));
            return 0;
        }
        double paid = tuft * DEBT_SECONDS_PER_TUFT;
        // Paid seconds convert back to ticks. If the payment covers all remaining ticks, the
        // condition ends as cured instead of being shortened to zero or below.
        long cut = Math.round(paid * 20.0);
        if (cut >= debt.remaining(now)) Conditions.end(player, TimeContent.TIME_DEBT.getId(), EndReason.CURED);
        else Conditions.update(player, TimeContent.TIME_DEBT.getId(), c -> c.withEndsAt(c.endsAt() - cut));
        // Practice progress is credited with the Tuft actually spent, not the seconds paid.
        Progression.practise(player, School.TIME, tuft);
        level.playSound(null, pos, SoundEvents.SAND_PLACE, SoundSource.BLOCKS, 0.6f, 1.4f);
        player.sendOverlayMessage(say("hourglass.debt_paid", Say.n(paid), Say.n(tuft)));
        return paid;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(LIT) && random.nextInt(2) == 0) {
            level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                    pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 0, 0, 0);
        }
    }
}
