package com.melnevex.core.time;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Who gets to sleep, for how long, and who counts as having rested.
 *
 * <p>Sleeping never skips the night. A {@code WHEN_DARK} bed keeps its sleeper while it is still
 * night at the bed's own place; a straw bed is a nap that may be taken at any hour and ends at
 * local dawn. Rest is counted once a player has slept {@link #REST_TICKS} ticks. Local time of day
 * and darkness come from {@code DayClock} and {@code LocalTime}.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class SleepRules {

    /** How long a player has to sleep before it counts as rest. */
    public static final int REST_TICKS = 100;

    /**
     * How long a nap must last before dawn can end it, and how far into the local day it may still
     * be ended.
     */
    public static final int DAWN_WAKE_TICKS = 20;

    private SleepRules() {}

    /**
     * Whether this bed lets you lie down now. A {@code WHEN_DARK} bed asks whether it is dark at the
     * bed itself; any other rule keeps vanilla's answer.
     */
    public static boolean canLieDown(BedRule rule, Level level, BlockPos bed, boolean vanilla) {
        // Only WHEN_DARK beds are decided by local darkness; ALWAYS and NEVER beds keep vanilla's
        // answer.
        if (rule.canSleep() != BedRule.Rule.WHEN_DARK) return vanilla;
        return LocalTime.isDark(level, bed);
    }

    /**
     * Whether a sleeper in a {@code WHEN_DARK} bed may keep sleeping: while the local time is before
     * dawn, or while it is dark at the bed.
     */
    public static boolean mayKeepSleeping(Level level, BlockPos bed) {
        // Fixed-time dimensions have no night to sleep through.
        if (level.dimensionType().hasFixedTime()) return false;

        // Time of day at the bed's own place.
        long dayTime = LocalTime.dayTime(level, bed.getX() + 0.5);

        // Still before dawn, or still dark at the bed.
        return DayClock.beforeDawn(dayTime)
                || LocalTime.isDark(level, bed);
    }

    /**
     * Adds a layer that turns the straw bed rule into a nap bed, except in fixed-time dimensions.
     */
    public static void addNapBedLayer(EnvironmentAttributeSystem.Builder builder, Level level) {
        if (level.dimensionType().hasFixedTime()) return;
        // The layer rewrites whatever STRAW_BED_RULE would read below it through napBed.
        builder.addConstantLayer(EnvironmentAttributes.STRAW_BED_RULE, bed -> napBed(bed));
    }

    /**
     * A {@code WHEN_DARK} rule turned into a nap: sleep at any hour, never set spawn; the rest of the
     * rule stays. Other rules are returned unchanged.
     */
    public static BedRule napBed(BedRule bed) {
        // Beds that are not WHEN_DARK, such as NEVER, pass through unchanged.
        if (bed.canSleep() != BedRule.Rule.WHEN_DARK) return bed;
        return new BedRule(BedRule.Rule.ALWAYS, BedRule.Rule.NEVER,
                bed.destroyOnUse(), bed.destroyOnLeave(), bed.errorMessage());
    }

    /**
     * Whether a nap ends now: after at least {@link #DAWN_WAKE_TICKS} ticks asleep, within the first
     * {@link #DAWN_WAKE_TICKS} ticks of the local day.
     */
    public static boolean dawnWakes(Level level, BlockPos sitting, int sleepTimer) {
        // No dawn where time is fixed or there is no clock.
        if (level.dimensionType().hasFixedTime() || level.dimensionType().defaultClock().isEmpty()) {
            return false;
        }

        // Both limits use 20 ticks: a nap begun in the first 20 ticks after dawn is not cut short
        // at once, and a sleeper who outlasts the window stays asleep. With the clock at 24005, a
        // 30-tick sleeper is woken, while at 24025 they are not.
        return sleepTimer >= DAWN_WAKE_TICKS
                && DayClock.timeOfDay(LocalTime.dayTime(level, sitting.getX() + 0.5)) < DAWN_WAKE_TICKS;
    }

    /**
     * Whether lying down may reset this stat: every stat but time since rest, which is only reset
     * after a real rest.
     */
    public static boolean restsOnLyingDown(Stat<?> stat) {
        return !stat.equals(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
    }

    /** The message shown when lying down. */
    public static Component lyingDownLine() {
        return Component.translatable("time.melnevex_core.no_skip");
    }

    /* ---------- Wiring ---------- */

    /** Cancels vanilla's night skip. */
    @SubscribeEvent
    static void noSkip(SleepFinishedTimeEvent event) {
        // Canceling keeps the clock where it is, so however many sleep, the night passes at its
        // normal pace.
        event.setCanceled(true);
    }

    /**
     * Decides whether a sleeper stays in bed: a {@code WHEN_DARK} bed keeps them while the local
     * night lasts, and a nap in an {@code ALWAYS} bed ends at local dawn.
     */
    @SubscribeEvent
    static void sleepOn(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        BlockPos sitting = player.getSleepingPos().orElse(null);
        if (sitting == null) return;

        Level level = player.level();
        BlockState bed = level.getBlockState(sitting);
        // If the block at the sleeping position is no longer a bed, vanilla's decision stands.
        if (!(bed.getBlock() instanceof AbstractBedBlock block)) return;

        BedRule.Rule rule = block.getBedRule(level, sitting).canSleep();
        if (rule == BedRule.Rule.WHEN_DARK) {
            // The local night decides, whatever vanilla said.
            event.setContinueSleeping(mayKeepSleeping(level, sitting));
        } else if (rule == BedRule.Rule.ALWAYS && event.mayContinueSleeping()
                && dawnWakes(level, sitting, player.getSleepTimer())) {
            // A nap ends at local dawn.
            event.setContinueSleeping(false);
        }
    }

    /**
     * Counts a rest once a player has slept {@link #REST_TICKS} ticks: resets time since rest.
     */
    @SubscribeEvent
    static void rest(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isSleeping()) return;
        // Runs every tick while asleep; from tick 100 onward it resets the stat.
        if (player.getSleepTimer() < REST_TICKS) return;

        Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        // Skips the reset once the stat is already zero, so it is not reset again on every tick of
        // a long sleep.
        if (player.getStats().getValue(sinceRest) == 0) return;
        player.resetStat(sinceRest);
    }

}
