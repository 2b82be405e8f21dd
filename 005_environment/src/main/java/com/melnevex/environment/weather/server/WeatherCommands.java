/*
 * Registers the gamemaster-only `/melnevex weather` command tree and the clear, rain and thunder
 * bodies that other commands can call with a duration. Each verb first resolves the caster's level
 * to its server planet weather and stops without one. The editing verbs then change the planet's
 * field at the caster's position and call `changed`, which drops the column cache before
 * `WeatherSync` pushes the state to clients. The list and forecast verbs only read the state,
 * measuring offsets on the wrapped plane with `Periodic`.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.SystemKind;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.model.WeatherType;
import com.melnevex.environment.weather.net.WeatherSync;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/// The `/melnevex weather` tree: list, spawn, clear and forecast, plus the clear/rain/thunder
/// bodies callable with a duration.
public final class WeatherCommands {
  /// The default radius a clear/list covers.
  public static final int LOCAL_RADIUS = 1024;
  /// How long a clear holds off new weather, in ticks.
  public static final int CLEAR_HOLD = 6000;

  private WeatherCommands() {}

  // --- Bodies ------------------------------------------------------------------------------------
  // Each returns the given duration, or null when the level has no planet weather.

  /// Clear the weather around the caster and hold new weather off for `duration` ticks.
  /// `-1` samples a random hold.
  public static @Nullable Integer clear(CommandSourceStack source, int duration) {
    var p = LocalWeathers.server(source.getLevel());
    if (p == null) return null;
    // Only -1 draws from vanilla's `RAIN_DELAY` range; any other value, 0 included, is used as
    // given. The method returns the original `duration`, so a sampled clear returns -1, not the
    // sampled ticks.
    int ticks = duration == -1
        ? ServerLevel.RAIN_DELAY.sample(source.getLevel().getRandom()) : duration;
    var at = source.getPosition();
    // Existing cells are dissolved before the hold is placed, and the count of removed cells goes
    // into the success message.
    int gone = p.field.dissolve(at.x, at.z, LOCAL_RADIUS);
    p.field.hold(at.x, at.z, LOCAL_RADIUS, ticks);
    changed(p);
    source.sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.clear", LOCAL_RADIUS, gone, time(ticks)), true);
    return duration;
  }

  /// A rain band centered on the caster. `-1` samples a random duration.
  public static @Nullable Integer rain(CommandSourceStack source, int duration) {
    var p = LocalWeathers.server(source.getLevel());
    if (p == null) return null;
    int ticks = duration == -1
        ? ServerLevel.RAIN_DURATION.sample(source.getLevel().getRandom()) : duration;
    var at = source.getPosition();
    // NaN intensity is the same value `spawn` passes when no intensity argument was given.
    p.field.spawn(CellKind.RAIN_BAND, at.x, at.z, Double.NaN, ticks, true);
    changed(p);
    source.sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.rain", time(ticks)), true);
    return duration;
  }

  /// A thunderstorm over the caster. `-1` samples a random duration.
  public static @Nullable Integer thunder(CommandSourceStack source, int duration) {
    var p = LocalWeathers.server(source.getLevel());
    if (p == null) return null;
    int ticks = duration == -1
        ? ServerLevel.THUNDER_DURATION.sample(source.getLevel().getRandom()) : duration;
    var at = source.getPosition();
    // Intensity is fixed at 0.95, and the radius and thunder are overwritten after spawning. The
    // state is then reindexed, as the spawn verb also does after setting a radius.
    var cell = p.field.spawn(CellKind.THUNDERSTORM, at.x, at.z, 0.95, ticks, true);
    cell.radius = 70f;
    cell.thunder = 0.9f;
    p.field.state().reindex(32.0);
    changed(p);
    source.sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.thunder", time(ticks)), true);
    return duration;
  }

  // --- The tree --------------------------------------------------------------------------------

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Omitted spawn arguments arrive as radius 0, intensity -1 and seconds 0. `clear all` passes
    // radius 0, which the radius argument (minimum 1) can never produce.
    var weather = Commands.literal("weather").requires(
        Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
        .then(Commands.literal("list")
            .executes(c -> list(c, LOCAL_RADIUS))
            .then(Commands.argument("radius", IntegerArgumentType.integer(1, 16384))
                .executes(c -> list(c, IntegerArgumentType.getInteger(c, "radius")))))
        .then(Commands.literal("spawn")
            .then(Commands.argument("kind", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(CellKind.values()).map(CellKind::id), b))
                .executes(c -> spawn(c, 0, -1, 0))
                .then(Commands.argument("radius", IntegerArgumentType.integer(8, 1024))
                    .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "radius"), -1, 0))
                    .then(Commands.argument("intensity", IntegerArgumentType.integer(0, 100))
                        .executes(c -> spawn(c,
                            IntegerArgumentType.getInteger(c, "radius"),
                            IntegerArgumentType.getInteger(c, "intensity"), 0))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86400))
                            .executes(c -> spawn(c,
                                IntegerArgumentType.getInteger(c, "radius"),
                                IntegerArgumentType.getInteger(c, "intensity"),
                                IntegerArgumentType.getInteger(c, "seconds"))))))))
        .then(Commands.literal("clear")
            .executes(c -> clearAround(c, LOCAL_RADIUS))
            .then(Commands.literal("all").executes(c -> clearAround(c, 0)))
            .then(Commands.argument("radius", IntegerArgumentType.integer(1, 16384))
                .executes(c -> clearAround(c, IntegerArgumentType.getInteger(c, "radius")))))
        .then(Commands.literal("forecast").executes(WeatherCommands::forecast));
    dispatcher.register(Commands.literal("melnevex").then(weather));
  }

  /**
   * Sends the `not_local` failure and returns null. Every verb then returns 0 as its command
   * result.
   */
  private static @Nullable PlanetWeather planet(CommandContext<CommandSourceStack> c) {
    var p = LocalWeathers.server(c.getSource().getLevel());
    if (p == null) c.getSource().sendFailure(
        Component.translatable("commands.melnevex_environment.weather.not_local"));
    return p;
  }

  // --- Verbs -------------------------------------------------------------------------------------

  private static int list(CommandContext<CommandSourceStack> c, int radius) {
    var p = planet(c); if (p == null) return 0;
    var s = p.state();
    var at = c.getSource().getPosition();
    // Filter and sort both use the wrapped distance, so a cell just across the plane's edge counts
    // as near.
    var near = s.cells().stream()
        .filter(cell -> Periodic.distance(at.x, at.z, cell.x, cell.z, s.width, s.depth) <= radius)
        .sorted(Comparator.comparingDouble(cell
            -> Periodic.distance(at.x, at.z, cell.x, cell.z, s.width, s.depth)))
        .toList();
    c.getSource().sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.list",
        near.size(), radius, s.cells().size(), s.systems().size()), false);
    // At most 12 cell lines are printed. The header still reports the full count of near cells.
    for (var cell : near.subList(0, Math.min(12, near.size()))) {
      // `Periodic.delta` gives the signed offset from the caster to the cell across the wrap,
      // which feeds both the distance and the compass point.
      double dx = Periodic.delta(cell.x - at.x, s.width);
      double dz = Periodic.delta(cell.z - at.z, s.depth);
      // Velocity is per tick, so it is times 20 ticks per second and the state's speed. For
      // example, vx 0.3 and vz 0.4 at speed 1 give 0.5 × 20 = 10 blocks per second.
      double speed = Math.hypot(cell.vx, cell.vz) * 20 * s.speed; // blocks per second
      c.getSource().sendSuccess(() -> Component.translatable(
          "commands.melnevex_environment.weather.list.cell",
          Component.translatable("weather.melnevex_environment.cell." + cell.kind.id()),
          Math.round(Math.hypot(dx, dz)), compass(dx, dz),
          Component.translatable("weather.melnevex_environment.stage."
              + cell.stage().name().toLowerCase(Locale.ROOT)),
          percent(cell.intensity()), percent(cell.thunder * cell.maturity()),
          compass(cell.vx, cell.vz),
          String.format(Locale.ROOT, "%.2f", speed)), false);
    }
    // The command result is the number of near cells, not the number printed.
    return near.size();
  }

  private static int spawn(CommandContext<CommandSourceStack> c,
      int radius, int intensity, int seconds) {
    var p = planet(c); if (p == null) return 0;
    String id = StringArgumentType.getString(c, "kind");
    Optional<CellKind> kind = CellKind.byName(id);
    if (kind.isEmpty()) {
      c.getSource().sendFailure(
          Component.translatable("commands.melnevex_environment.weather.unknown_kind", id));
      return 0;
    }
    var at = c.getSource().getPosition();
    // Intensity is a percent turned into a fraction, so 50 becomes 0.5, and an omitted intensity
    // becomes NaN. Seconds become ticks, so 30 becomes 600, and an omitted seconds argument passes
    // 0 ticks.
    var cell = p.field.spawn(kind.get(), at.x, at.z,
        intensity < 0 ? Double.NaN : intensity / 100.0,
        seconds * 20, true);
    // A radius of 0 (omitted) keeps whatever radius `spawn` chose. The message shows the diameter
    // and the remaining life in ticks.
    if (radius > 0) cell.radius = radius;
    p.field.state().reindex(32.0);
    changed(p);
    c.getSource().sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.spawned",
        Component.translatable("weather.melnevex_environment.cell." + cell.kind.id()),
        Math.round(cell.radius * 2), time(cell.life - cell.age)), true);
    // The command result is the new cell's id.
    return cell.id;
  }

  private static int clearAround(CommandContext<CommandSourceStack> c, int radius) {
    var p = planet(c); if (p == null) return 0;
    var at = c.getSource().getPosition();
    // Dissolve the region, then hold new weather off it.
    int gone = p.field.dissolve(at.x, at.z, radius);
    // `CLEAR_HOLD` of 6000 ticks is shown by `time` as 5:00.
    p.field.hold(at.x, at.z, radius, CLEAR_HOLD);
    changed(p);
    // A radius of 0 or less only comes from the `all` literal, so it gets the clear-all message.
    if (radius <= 0) c.getSource().sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.clear_all", gone, time(CLEAR_HOLD)), true);
    else c.getSource().sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.clear", radius, gone, time(CLEAR_HOLD)), true);
    return gone;
  }

  private static int forecast(CommandContext<CommandSourceStack> c) {
    var p = planet(c); if (p == null) return 0;
    var level = c.getSource().getLevel();
    var at = c.getSource().getPosition();
    var s = p.sample(at.x, at.z);
    var type = WeatherType.of(s, falls(level, BlockPos.containing(at)));
    // Pressure and tendency are both scaled by 1013.25, so a pressure of 1.0 prints as 1013. The
    // tendency is printed with an explicit sign.
    double hpa = s.pressure() * 1013.25;
    // The wind vector is negated before naming a compass point, so the point named is opposite the
    // vector's direction.
    double dpa = p.tendency(at.x, at.z) * 1013.25;
    c.getSource().sendSuccess(() -> Component.translatable(
        "commands.melnevex_environment.weather.forecast",
        Component.translatable("weather.melnevex_environment.type." + type.id()),
        String.format(Locale.ROOT, "%.0f", hpa), String.format(Locale.ROOT, "%+.1f", dpa),
        percent(s.wind()), compass(-s.windX(), -s.windZ())), false);

    // The nearest approaching low, by time of arrival: a low moving away from the spot, or
    // passing too far north or south of it, can't arrive.
    var state = p.state();
    WeatherSystem coming = null;
    double best = Double.MAX_VALUE;
    for (var sys : state.systems()) {
      if (sys.kind() != SystemKind.LOW) continue;
      // The offset runs from the low to the caster, so a positive dot product with the low's
      // velocity means it is moving toward the caster.
      double dx = Periodic.delta(at.x - sys.x(state.drift, state.width), state.width);
      double dz = Periodic.delta(at.z - sys.z(state.clock, state.drift, state.depth), state.depth);
      double along = dx * sys.vx() + dz * sys.vz();
      // A stationary low has `along` 0 and is skipped here. Only the z offset limits the pass
      // distance, to 1.5 radii.
      if (along <= 0 || Math.abs(dz) > 1.5 * sys.radius()) continue;
      // Arrival is counted when the low's half radius reaches the spot. For example, distance 600,
      // radius 200, velocity 0.5 per tick and speed 1 give (600 − 100) / 0.5 = 1000 ticks. A spot
      // already inside that half radius gets a negative eta.
      double eta = (Math.hypot(dx, dz) - 0.5 * sys.radius())
          / (Math.hypot(sys.vx(), sys.vz()) * state.speed);
      if (eta < best) { best = eta; coming = sys; }
    }
    if (coming == null) {
      c.getSource().sendSuccess(() -> Component.translatable(
          "commands.melnevex_environment.weather.forecast.no_low"), false);
    } else {
      var low = coming;
      // The offset here runs from the caster to the low, the reverse of the loop's offset, so the
      // compass names where the low lies.
      double dx = Periodic.delta(low.x(state.drift, state.width) - at.x, state.width);
      double dz = Periodic.delta(low.z(state.clock, state.drift, state.depth) - at.z, state.depth);
      // Clamps the eta into int range, and a negative eta shows as 0:00.
      int ticks = (int) Math.max(0, Math.min(Integer.MAX_VALUE, best));
      c.getSource().sendSuccess(() -> Component.translatable(
          "commands.melnevex_environment.weather.forecast.low",
          String.format(Locale.ROOT, "%.0f",
              low.depth() * 1013.25 * low.strength(state.clock)),
          Math.round(Math.hypot(dx, dz)), compass(dx, dz), time(ticks)), false);
    }
    return 1;
  }

  // --- Plumbing ----------------------------------------------------------------------------------

  /// A commanded change, visible now: columns first, peers second.
  private static void changed(PlanetWeather planet) {
    planet.changed();
    WeatherSync.tick(planet);
  }

  /// What the biome lets fall at this spot.
  static WeatherType.Falls falls(ServerLevel level, BlockPos pos) {
    // The switch covers the biome's three precipitation values with no default.
    var precipitation = level.getBiome(pos).value()
        .getPrecipitationAt(pos, level.getSeaLevel());
    return switch (precipitation) {
      case NONE -> WeatherType.Falls.NONE;
      case RAIN -> WeatherType.Falls.RAIN;
      case SNOW -> WeatherType.Falls.SNOW;
    };
  }

  /// The nearest of the eight compass points for a direction.
  static String compass(double dx, double dz) {
    // A zero vector has no angle, so it names no point.
    if (Math.abs(dx) < 1e-9 && Math.abs(dz) < 1e-9) return "-"; // no direction
    String[] points = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
    double angle = Math.atan2(dz, dx);
    // The angle is rounded to 45° steps, with positive z as south. For example, (1, 1) gives π/4,
    // step 1, SE. (1, −1) gives step −1, and `floorMod` maps it to 7, NE.
    int i = Math.floorMod((int) Math.round(angle / (Math.PI / 4)), 8);
    return points[i];
  }

  private static String percent(double v) {
    // The value is clamped to 0..1 first, so 0.456 shows 46% and 1.3 shows 100%.
    return Math.round(Math.clamp(v, 0, 1) * 100) + "%";
  }
  /// Ticks as `minutes:seconds`.
  static String time(int ticks) {
    // Negative ticks show as 0:00. Integer division drops partial seconds, so 6000 ticks is 300 s,
    // shown as 5:00.
    int seconds = Math.max(0, ticks) / 20;
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }
}
