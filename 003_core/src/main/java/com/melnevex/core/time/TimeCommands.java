package com.melnevex.core.time;

import com.melnevex.core.mixin.time.ServerClockInstanceAccess;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /melnevex time} — where you are in the day, in your own timezone and your own clock.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class TimeCommands {
    private TimeCommands() {}

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melnevex")
                .then(Commands.literal("time").executes(TimeCommands::tell)));
    }

    private static int tell(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        double x = source.getPosition().x;

        long here = LocalTime.dayTime(level, x);
        Planet planet = LocalTime.planet(level);
        // A null planet is treated like a planet with local time switched off.
        if (planet == null || !planet.localTime()) {
            // No local time in this world — one reading suffices.
            source.sendSuccess(() -> Component.translatable("commands.melnevex_core.time.everywhere",
                    DayClock.hhmm(here), DayClock.day(here)), false);
            return DayClock.timeOfDay(here);
        }

        // With local time the game clock can differ from the time here: name both readings, so "it's 17:00"
        // and "the game says 16:00" can coexist without looking like a bug.
        long clock = LocalTime.clockTicks(level);
        source.sendSuccess(() -> Component.translatable("commands.melnevex_core.time.here", DayClock.hhmm(here), DayClock.day(here)), false);
        source.sendSuccess(() -> Component.translatable("commands.melnevex_core.time.clock", DayClock.hhmm(clock), DayClock.day(clock),
                Math.round(planet.blocksPerHour())), false);
        return DayClock.timeOfDay(here);
    }

    /**
     * Advances the level's default clock until {@code target} is reached at the source's local time.
     * Returns {@code null} when local time does not apply or the marker is unknown or not periodic.
     */
    public static ServerClockManager.@Nullable MoveResult moveToMarkerHere(CommandSourceStack source, ServerClockManager clocks,
                                                                            Holder<WorldClock> moving, ResourceKey<ClockTimeMarker> target) {
        ServerLevel level = source.getLevel();
        // Only the dimension's default clock carries local time; any other clock, or a world
        // without local time, is left to the caller.
        if (!LocalTime.isLocal(level) || !level.dimensionType().defaultClock().map(moving::equals).orElse(false)) {
            return null;
        }
        ClockTimeMarker marker = ((ServerClockInstanceAccess) clocks.getInstance(moving)).melnevex$timeMarkers().get(target);
        if (marker == null || marker.periodTicks().isEmpty()) {
            return null;
        }
        long now = clocks.getInstance(moving).totalTicks();
        // Floored so the offset becomes a whole tick count; the local reading is only used to
        // measure how far to go, and the clock itself stays global.
        long local = now + (long) Math.floor(LocalTime.offsetTicks(level, source.getPosition().x));
        // Distance forward, within one period, from the local reading to the marker; floorMod
        // keeps it in 0..period-1 even when the marker is behind. Example: period 24000, marker
        // 1000, local 23000 gives 2000.
        long ahead = Math.floorMod(marker.ticks() - local, (long) marker.periodTicks().get());
        // Already at the marker locally: nothing is written and the caller learns the clock stood
        // still.
        if (ahead == 0L) {
            return ServerClockManager.MoveResult.NOT_MOVED;
        }
        // Moves the shared clock forward by the local gap, so the marker is hit here while other x
        // positions keep their own offsets.
        clocks.setTotalTicks(moving, now + ahead);
        return ServerClockManager.MoveResult.MOVED;
    }
}
