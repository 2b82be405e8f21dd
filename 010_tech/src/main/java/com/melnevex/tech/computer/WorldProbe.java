package com.melnevex.tech.computer;

import com.melnevex.core.time.DayClock;
import com.melnevex.tech.computer.kernel.Machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * World reads for machines: the sky, weather, radar and lightning over a position, a survey of the terrain around it, and
 * note playback at it.
 */
public final class WorldProbe {
  /** Furthest the survey may reach. */
  public static final int MAX_SURVEY_RADIUS = 24;

  /** Bounds on the radar radius, and the radius used when none is given. */
  public static final int RADAR_MIN = 16;

  public static final int RADAR_MAX = 1024;
  public static final int RADAR_DEFAULT = 256;

  /** Cells along one side of the radar grid. */
  public static final int RADAR_SIZE = 21;

  /** Ticks a machine's last sweep is reused for. */
  public static final int RADAR_EVERY = 20;

  /** Distance within which strikes are reported. */
  public static final int LIGHTNING_RANGE = 1024;

  /** Ticks of strike history that are read (five minutes). */
  public static final int LIGHTNING_MEMORY = 6000;

  /** Most strikes one report may carry. */
  public static final int LIGHTNING_MAX = 32;

  private WorldProbe() {}

  /**
   * Play a note from the tunable instruments at the position.
   *
   * @return false if there is no level or no tunable instrument of that name
   */
  public static boolean note(ServerLevel level, BlockPos pos, String instrument, int note, float volume) {
    // A null instrument name throws here rather than returning false; matching ignores case, and
    // if two tunable instruments shared a name the last would win.
    if (level == null) return false;
    NoteBlockInstrument found = null;
    for (var i : NoteBlockInstrument.values())
      if (i.isTunable() && i.getSerializedName().equals(instrument.toLowerCase(Locale.ROOT))) found = i;
    if (found == null) return false;
    // Notes outside 0 to 24 are clamped to the ends of the two-octave range rather than rejected.
    float pitch = NoteBlock.getPitchFromNote(Math.clamp(note, 0, 24));
    // The instrument's own sound at its own pitch - what a note block would play, at the device's position.
    var sound = found.getSoundEvent();
    // Centred in the block; volume is clamped to 0..1 and then tripled, so a full-volume note
    // carries about as far as a sound of volume 3 does.
    level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, SoundSource.RECORDS, 3f * Math.clamp(volume, 0f, 1f), pitch);
    return true;
  }

  /** Sky readings at a position, with the day time shifted to the position's local time. */
  public static Machine.Sky sky(ServerLevel level, BlockPos pos, long dayTime) {
    if (level == null) return null;
    var biome = level.getBiome(pos);
    String biomeId = biome.unwrapKey().map(k -> k.identifier().toString()).orElse("unknown");
    int moon = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, pos).index();
    long local = localTime(level, pos, dayTime);
    // Local weather where there is a field for it, otherwise the level's own weather.
    var weather = com.melnevex.core.environment.LocalWeather.of(level, pos);
    boolean raining = weather != null ? weather.wet() : level.isRaining();
    // Local thunder counts only while it is also wet there and the thunder strength is at least
    // one half.
    boolean thundering = weather != null ? weather.wet() && weather.thunder() >= 0.5f : level.isThundering();
    return new Machine.Sky(DayClock.timeOfDay(local), DayClock.day(local), moon, raining, thundering,
        level.dimension().identifier().toString(), biomeId, pos.getX(), pos.getY(), pos.getZ(), level.getBrightness(LightLayer.SKY, pos.above()),
        biome.value().getBaseTemperature());
  }

  /** The world clock shifted by the local time offset at the position's x; the plain clock when there is no level. */
  public static long localTime(@Nullable ServerLevel level, BlockPos pos, long clock) {
    if (level == null) return clock;
    // The offset is floored so a fractional offset never pushes the clock forward; for example an
    // offset of -0.4 ticks takes 1 tick off.
    return clock + (long) Math.floor(com.melnevex.core.time.LocalTime.offsetTicks(level, pos.getX() + 0.5));
  }

  /** The machine's local clock, or its plain day time when it has no place. */
  public static long localTime(Machine machine) {
    var place = machine.place();
    long clock = machine.dayTime();
    return place == null ? clock : localTime(place.level(), place.pos(), clock);
  }

  /**
   * A patch of map around the unit: the surface under each block of the square, its shaded map colour, and the height it
   * stands at.
   * <p>
   * Columns in chunks the level has not loaded read as unknown.
   */
  public static Machine.Survey survey(ServerLevel level, BlockPos center, int radius) {
    if (level == null) return null;
    // A radius of 0 or less still surveys a 3 by 3 patch, and anything over MAX_SURVEY_RADIUS is
    // cut to it; at the cap the grid is 49 by 49.
    int r = Math.clamp(radius, 1, MAX_SURVEY_RADIUS);
    int size = 2 * r + 1;
    int[] colors = new int[size * size];
    int[] heights = new int[size * size];
    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
    for (int row = 0; row < size; row++) {
      int z = center.getZ() - r + row;
      for (int col = 0; col < size; col++) {
        int x = center.getX() - r + col;
        // Row-major from the north-west corner: row 0 is the smallest z, column 0 the smallest x.
        int i = row * size + col;
        // Chunk coordinates are the block coordinates shifted right by four, which also floors
        // negative coordinates correctly.
        if (!level.hasChunk(x >> 4, z >> 4)) {
          // Unknown height.
          heights[i] = -32768;
          continue;
        }
        // The surface: start at the top of the column and step down, at most 12 blocks, until a block has a map colour, so a
        // lake reads as water rather than as the bottom it lies over.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        MapColor color = MapColor.NONE;
        // The walk stops above the level's minimum y, so a column that finds no colour leaves y at
        // that floor or 12 blocks down, with colour NONE.
        for (int down = 0; down < 12 && y > level.getMinY(); down++, y--) {
          at.set(x, y, z);
          color = level.getBlockState(at).getMapColor(level, at);
          if (color != MapColor.NONE) break;
        }
        heights[i] = y;
        // Shading compares with the block to the north: higher reads paler, lower deeper. Water is always flat.
        int north = row > 0 && heights[i - size] != -32768 ? heights[i - size] : y;
        var light = color == MapColor.WATER ? MapColor.Brightness.NORMAL : y > north ? MapColor.Brightness.HIGH : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        // Alpha is masked off, so callers receive plain 24-bit RGB.
        colors[i] = color.calculateARGBColor(light) & 0xFFFFFF;
      }
    }
    return new Machine.Survey(size, colors, heights, center.getY());
  }

  /**
   * A weather reading. {@code local} tells whether it came from the local weather field rather than the level-wide weather;
   * {@code falls} is what the biome lets fall there.
   */
  public record WeatherReading(boolean local, double rain, boolean wet, String falls, double thunder, boolean thundering,
      com.melnevex.core.environment.WeatherInstruments.Wind wind,
      double cloud, double pressure, double tendency, String trend, double temperature) {}

  /**
   * A storm on the radar: its offset from the unit, its size, the bearing of its axis in degrees (0 to 180), and its motion in
   * blocks per second.
   */
  public record Storm(int id, String kind, String stage, double x, double z, double radius, double length,
      double angle, double rain, double thunder, double vx, double vz) {}

  /** Words for a cloud cover fraction. */
  public static String sky(double cloud) {
    if (cloud < 0.10) return "clear";
    if (cloud < 0.35) return "fair";
    if (cloud < 0.65) return "partly cloudy";
    return cloud < 0.90 ? "cloudy" : "overcast";
  }

  /** What a machine reads off its own weather: its own sensor's reading, or its place's. */
  public static @Nullable WeatherReading weather(Machine machine) {
    if (machine instanceof WeatherSensor sensor) return sensor.weather();
    var place = machine.place();
    return place == null ? null : weather(place.level(), place.pos());
  }

  /** A machine that supplies its own weather, radar and lightning readings. */
  public interface WeatherSensor {
    @Nullable WeatherReading weather();

    @Nullable Radar radar(int radius);

    @Nullable List<Strike> lightning();
  }

  /** Weather over a position: from the local weather field where there is one, otherwise from the level's weather. */
  public static @Nullable WeatherReading weather(@Nullable ServerLevel level, BlockPos pos) {
    if (level == null) return null;
    var sky = pos.above();
    double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
    String falls = level.getBiome(sky).value().getPrecipitationAt(sky, level.getSeaLevel()).name().toLowerCase(Locale.ROOT);
    double temperature = com.melnevex.core.environment.Environment.read(level, sky).temperatureC();
    var c = com.melnevex.core.environment.LocalWeather.of(level, x, z);
    if (c != null) {
      var steering = com.melnevex.core.environment.WeatherInstruments.steering(level, x, z);
      var wind = com.melnevex.core.environment.WeatherInstruments.Wind.of(c, steering == null || steering.north());
      double change = com.melnevex.core.environment.WeatherInstruments.hpaChange(c.tendency());
      // Same thunder rule as in sky, so the two readings agree on whether it is thundering.
      return new WeatherReading(true, c.precipitation(), c.wet(), falls, c.thunder(), c.wet() && c.thunder() >= 0.5f,
          wind, c.cloud(), com.melnevex.core.environment.WeatherInstruments.hpa(c.pressureFactor()), change,
          com.melnevex.core.environment.WeatherInstruments.Tendency.of(change).words(), temperature);
    }
    // Partial tick 1.0 reads the rain and thunder levels as of the end of the current tick.
    float rain = level.getRainLevel(1.0f), thunder = level.getThunderLevel(1.0f);
    boolean wet = rain > 0.2f;
    return new WeatherReading(false, rain, wet, falls, thunder, wet && level.isThundering(),
        com.melnevex.core.environment.WeatherInstruments.Wind.CALM, rain,
        com.melnevex.core.environment.WeatherInstruments.hpa(com.melnevex.core.environment.Weather.pressureFactor(level)), 0, com.melnevex.core.environment.Weather.trend(level).name().toLowerCase(Locale.ROOT), temperature);
  }

  // ============================================================================
  // Radar
  // ============================================================================

  /**
   * The rain on one square of the map: {@code size²} characters of {@code 0} (dry) to {@code 9}, in rows from north to south.
   * The storms travel as their own list, and the drift is the steering motion of the whole field in blocks per second.
   */
  public record Radar(int radius, int size, String rain, List<Storm> storms, double driftX, double driftZ) {}

  /** Seconds since a strike, and how far it is east of the unit (x) and south of it (z). */
  public record Strike(double age, double x, double z) {}

  public static @Nullable Radar radar(Machine machine, int radius) {
    // The radius is clamped before a sensor sees it, so sensors also only receive values from 16
    // to 1024.
    int r = Math.clamp(radius, RADAR_MIN, RADAR_MAX);
    if (machine instanceof WeatherSensor sensor) return sensor.radar(r);
    var place = machine.place();
    if (place == null) return null;
    // A machine's sweep is reused for RADAR_EVERY ticks.
    long now = place.level().getGameTime();
    synchronized (SWEEPS) {
      var last = SWEEPS.get(machine);
      // The now >= last.time() check keeps a cached sweep from being reused if the game time ever
      // runs backwards.
      if (last != null && now >= last.time() && now - last.time() < RADAR_EVERY) return last.radar();
    }
    // The sweep runs outside the lock, so two callers can both sweep and the later put wins; both
    // results are equally fresh.
    Radar radar = radar(place.level(), place.pos(), r);
    synchronized (SWEEPS) {
      SWEEPS.put(machine, new Sweep(now, radar));
    }
    return radar;
  }

  /** One machine's last sweep, and the world tick it was taken in. */
  private record Sweep(long time, Radar radar) {}

  /** Machine -> last sweep, with weak keys. */
  private static final java.util.Map<Machine, Sweep> SWEEPS = new java.util.WeakHashMap<>();

  /**
   * Samples precipitation on a {@link #RADAR_SIZE} grid around the position. Without a local weather field the level's rain
   * fills the whole grid and there are no storms.
   */
  public static Radar radar(ServerLevel level, BlockPos pos, int radius) {
    double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
    int size = RADAR_SIZE;
    StringBuilder grid = new StringBuilder(size * size);
    if (com.melnevex.core.environment.LocalWeather.of(level, x, z) == null) {
      char flat = digit(level.getRainLevel(1f));
      for (int i = 0; i < size * size; i++) grid.append(flat);
      return new Radar(radius, size, grid.toString(), java.util.List.of(), 0, 0);
    }
    // Each cell covers 2 * radius / 21 blocks; at the default radius of 256 that is about 24.4
    // blocks, sampled at the cell centre.
    double cell = 2 * radius / (double) size;
    for (int row = 0; row < size; row++) {
      double sz = z - radius + (row + 0.5) * cell;
      for (int col = 0; col < size; col++) {
        var c = com.melnevex.core.environment.LocalWeather.of(level, x - radius + (col + 0.5) * cell, sz);
        // A sample outside the field reads as dry.
        grid.append(digit(c == null ? 0 : c.precipitation()));
      }
    }
    List<Storm> storms = new ArrayList<>();
    for (var s : com.melnevex.core.environment.WeatherInstruments.storms(level, x, z, radius)) {
      // The axis has no direction, so its bearing is folded into 0 to 180 degrees.
      double axis = com.melnevex.core.environment.WeatherInstruments.bearing(Math.cos(s.angle()), Math.sin(s.angle()));
      storms.add(new Storm(s.id(), s.kind(), s.stage(), s.dx(), s.dz(), s.radius(), s.length(),
          Double.isNaN(axis) ? 0 : axis % 180, s.rain(), s.thunder(),
          s.vx() * 20.0, s.vz() * 20.0));
    }
    var steering = com.melnevex.core.environment.WeatherInstruments.steering(level, x, z);
    return new Radar(radius, size, grid.toString(), storms,
        steering == null ? 0 : steering.vx() * 20.0,
        steering == null ? 0 : steering.vz() * 20.0);
  }

  /** One precipitation digit: 0 (dry) to 9 (saturating). */
  static char digit(double rain) {
    // For example rain 0.5 rounds 4.5 up to 5; values above 1 or below 0 stay at 9 or 0.
    return (char) ('0' + Math.clamp(Math.round(rain * 9), 0, 9));
  }

  /** Strikes heard by the machine's own sensor, or around its place. */
  public static @Nullable List<Strike> lightning(Machine machine) {
    if (machine instanceof WeatherSensor sensor) return sensor.lightning();
    var place = machine.place();
    return place == null ? null : lightning(place.level(), place.pos());
  }

  /** Recent strikes within range, at most {@link #LIGHTNING_MAX}: age in seconds and offset from the position. */
  public static List<Strike> lightning(ServerLevel level, BlockPos pos) {
    double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
    long now = level.getGameTime();
    List<Strike> out = new ArrayList<>();
    for (var s : com.melnevex.core.environment.WeatherInstruments.strikes(level, x, z, LIGHTNING_RANGE, LIGHTNING_MEMORY)) {
      // Strikes are kept in the order the instruments return them; anything past LIGHTNING_MAX is
      // dropped.
      if (out.size() >= LIGHTNING_MAX) break;
      out.add(new Strike((now - s.time()) / 20.0, s.x() - x, s.z() - z));
    }
    return out;
  }
}
