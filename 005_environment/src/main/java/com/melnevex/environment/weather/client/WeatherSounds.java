package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.server.LocalWeathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/// Client side weather sounds: two wind loops placed upwind of the listener, and
/// thunder that replaces the vanilla lightning sounds, delayed and placed by distance.
public final class WeatherSounds {
  private WeatherSounds() {}

  /// The bundled recordings (see `sounds.json`).
  static final SoundEvent RAIN = event("weather.rain");
  static final SoundEvent RAIN_HEAVY = event("weather.rain.heavy");
  static final SoundEvent RAIN_ABOVE = event("weather.rain.above");
  static final SoundEvent SNOW = event("weather.snow");
  static final SoundEvent WIND = event("weather.wind");
  static final SoundEvent WIND_HOWL = event("weather.wind.howl");
  static final Identifier THUNDER_NEAR = id("weather.thunder.near");
  static final Identifier THUNDER_MID = id("weather.thunder.mid");
  static final Identifier THUNDER_FAR = id("weather.thunder.far");

  /// Distance of the wind loops upwind of the listener, in blocks.
  private static final double UPWIND = 6.0;

  /// Largest per tick volume change of a wind loop, so level changes glide instead of jump.
  private static final float WIND_EASE = 0.04F;

  private static final RandomSource RANDOM = RandomSource.create();
  private static @Nullable WindLoop gusts;
  private static @Nullable WindLoop howl;

  static void init() {
    NeoForge.EVENT_BUS.addListener(WeatherSounds::replaceThunder);
  }

  private static Identifier id(final String path) {
    return Identifier.fromNamespaceAndPath("melnevex_environment", path);
  }

  private static SoundEvent event(final String path) {
    return SoundEvent.createVariableRangeEvent(id(path));
  }

  /// Called once per client tick. `wind` and `blizzard` set the loop levels; `exposure`
  /// is the sky view share, so a sealed room muffles but does not remove the storm.
  static void tick(
    final Minecraft mc,
    final Vec3 ear,
    final float windX,
    final float windZ,
    final float wind,
    final float blizzard,
    final float exposure) {
    final float volume = WeatherClientConfig.volume();
    // Muffling: fully open outdoors, only a little leaking through indoors.
    final float shelter = 0.3F + 0.7F * exposure;
    // The gust loop fades in between wind 0.15 and 0.8 and tops out at 0.55 of the volume; with
    // volume 1 and exposure 0, the shelter factor 0.3 caps it at 0.165.
    final float gustTarget = volume * shelter * 0.55F * PrecipitationField.smooth(0.15F, 0.8F, wind);
    // The howl takes whichever is louder, strong wind above 0.6 or the blizzard level, so a
    // snowstorm howls even in a moderate wind.
    final float howlTarget = volume * shelter * 0.7F * Math.max(PrecipitationField.smooth(0.6F, 0.95F, wind), blizzard);
    // Upwind direction: the wind's ground vector flipped; in a calm the loops sit right above the ear.
    final double len = Math.hypot(windX, windZ);
    // Below 1.0e-4 the direction is undefined; dividing by it would spread noise or NaN into the
    // position, so a calm puts both loops straight above the ear.
    final double ux = len > 1.0e-4 ? -windX / len : 0.0;
    final double uz = len > 1.0e-4 ? -windZ / len : 0.0;
    final double x = ear.x + ux * UPWIND;
    final double y = ear.y + 1.0;
    final double z = ear.z + uz * UPWIND;
    gusts = follow(mc.getSoundManager(), gusts, WIND, gustTarget, x, y, z);
    howl = follow(mc.getSoundManager(), howl, WIND_HOWL, howlTarget, x, y, z);
  }

  /// Disconnect or dimension change: stops both loops and forgets them, so the next
  /// world starts without a leftover wind.
  static void stop() {
    final SoundManager sounds = Minecraft.getInstance().getSoundManager();
    if (gusts != null) {
      sounds.stop(gusts);
    }
    if (howl != null) {
      sounds.stop(howl);
    }
    howl = null;
    gusts = null;
  }

  /// Start, steer and release one loop; returns the loop to keep, or null if none plays.
  private static @Nullable WindLoop follow(
    final SoundManager sounds,
    @Nullable WindLoop loop,
    final SoundEvent event,
    final float target,
    final double x,
    final double y,
    final double z) {
    // A loop is only forgotten once it was handed to the sound manager; a stopped or inactive loop
    // that never started is kept and steered instead.
    if (loop != null && (loop.isStopped() || !sounds.isActive(loop)) && loop.started) {
      loop = null; // released after an earlier fade; forget the corpse
    }
    if (loop == null) {
      // A target below 0.02 would be stopped by WindLoop.tick on its first tick anyway, so no
      // instance is created for it.
      if (target < 0.02F) {
        return null; // never start a loop to be silent
      }
      loop = new WindLoop(event);
      loop.place(x, y, z);
      loop.target = target;
      sounds.play(loop);
      // Set only after play, so the release check in follow cannot discard a loop before the
      // manager has seen it.
      loop.started = true;
      return loop;
    }
    loop.target = target;
    loop.place(x, y, z);
    return loop;
  }

  /// Moving tickable loop: follows the player, glides between levels and stops itself
  /// once it has faded out.
  private static final class WindLoop extends AbstractTickableSoundInstance {
    float target;
    boolean started;

    WindLoop(final SoundEvent event) {
      super(event, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
      this.looping = true;
      this.delay = 0;
      // Starts just above the 0.02 stop threshold's neighbourhood and glides up by WIND_EASE per
      // tick; a target of 0.5 is reached after about 13 ticks.
      this.volume = 0.01F;
      this.attenuation = SoundInstance.Attenuation.NONE; // no distance falloff
    }

    void place(final double x, final double y, final double z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override
    public void tick() {
      // Volume moves toward target by at most WIND_EASE per tick, in either direction.
      this.volume += Math.clamp(this.target - this.volume, -WIND_EASE, WIND_EASE);
      // Both must be low: a falling target alone does not cut a loop that is still audible, it
      // first fades down.
      if (this.target <= 0.02F && this.volume <= 0.02F) {
        this.stop();
      }
    }

    @Override
    public boolean canStartSilent() {
      return true; // a loop that begins near zero still counts as playing: tick() must own its fade
    }
  }

  // Thunder: replace the stock lightning sounds with a recording chosen by distance,
  // placed in the strike's direction and delayed by the distance.

  private static void replaceThunder(final PlaySoundEvent event) {
    final SoundInstance sound = event.getSound();
    // The ThunderSound queued below comes back through this event when its delay ends; it has to
    // pass unchanged or it would be replaced again.
    if (sound == null || sound instanceof ThunderSound) {
      return; // our own delayed sound passes through on its way down
    }
    final Identifier id = sound.getIdentifier();
    // Compared by location, so any instance carrying the stock thunder or impact id is caught,
    // whatever its class.
    final boolean thunder = id.equals(SoundEvents.LIGHTNING_BOLT_THUNDER.location());
    if (!thunder && !id.equals(SoundEvents.LIGHTNING_BOLT_IMPACT.location())) {
      return;
    }
    final Minecraft mc = Minecraft.getInstance();
    final ClientLevel level = mc.level;
    // Only where the mod's weather is active; elsewhere vanilla bolts keep their voice.
    if (level == null || !(LocalWeathers.view(level) instanceof ClientWeather weather)) {
      return;
    }
    // From here the stock lightning sound never plays.
    event.setSound(null);
    if (!thunder) {
      return; // the impact sound is dropped without replacement
    }
    final Vec3 ear = mc.gameRenderer.mainCamera().position();
    final double dx = sound.getX() - ear.x;
    final double dy = sound.getY() - ear.y;
    final double dz = sound.getZ() - ear.z;
    final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // The distance is horizontal and vertical together, taken from the camera rather than the
    // player.
    weather.noteBolt(level, (float) distance); // noted before the sound decision: an unheard bolt still counts
    if (!Thunder.heard(distance)) {
      return; // too far away to be heard
    }
    final Identifier recording =
      switch (Thunder.reach(distance)) {
        case NEAR -> THUNDER_NEAR;
        case MID -> THUNDER_MID;
        case FAR -> THUNDER_FAR;
      };
    // Keep the strike's direction but pull the source in to at most 16 blocks; all three
    // coordinates shrink by the same factor.
    final double place = distance > 1.0e-3 ? Math.min(distance, 16.0) / distance : 0.0;
    final String point = Thunder.compass(dx, dz);
    final Component subtitle =
      switch (WeatherClientConfig.thunderSubtitles()) {
        case BRIEF -> Component.translatable(
            "subtitles.melnevex_environment.thunder",
            Thunder.seconds(distance),
            Component.translatable("weather.melnevex_environment.compass." + point));
        case FULL -> Component.translatable(
            "subtitles.melnevex_environment.thunder.full",
            Thunder.seconds(distance),
            Math.round(distance),
            Component.translatable("weather.melnevex_environment.compass." + point));
        case PLAIN -> Component.translatable("subtitles.entity.lightning_bolt.thunder");
      };
    // Pitch is spread over 0.9 to 1.05 so repeated strikes do not sound identical.
    final float pitch = 0.9F + RANDOM.nextFloat() * 0.15F;
    final ThunderSound late = new ThunderSound(
      recording,
      Thunder.volume(distance),
      pitch,
      ear.x + dx * place,
      ear.y + dy * place,
      ear.z + dz * place,
      subtitle);
    // The sound arrives after the flash, delayed by the distance.
    mc.getSoundManager().playDelayed(late, Thunder.delayTicks(distance));
  }

  /// Fixed-position thunder sound at the computed site, with its own subtitle text.
  static final class ThunderSound extends AbstractSoundInstance {
    private final WeighedSoundEvents subtitled;

    ThunderSound(
      final Identifier recording,
      final float volume,
      final float pitch,
      final double x,
      final double y,
      final double z,
      final Component subtitle) {
      super(recording, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
      this.volume = volume;
      this.pitch = pitch;
      this.x = x;
      this.y = y;
      this.z = z;
      // No falloff: loudness comes only from Thunder.volume, not from the pulled-in position.
      this.attenuation = SoundInstance.Attenuation.NONE;
      this.subtitled = new Subtitled(recording, subtitle);
    }

    @Override
    public @Nullable WeighedSoundEvents getOrResolve(final SoundManager manager) {
      // Resolve for real, then swap in the same location with the custom subtitle.
      return super.getOrResolve(manager) == null ? null : this.subtitled;
    }
  }

  /// A WeighedSoundEvents that only overrides the subtitle.
  private static final class Subtitled extends WeighedSoundEvents {
    private final Component text;

    Subtitled(final Identifier location, final Component text) {
      // The null passed to the superclass means this object carries no subtitle key of its own;
      // getSubtitle always returns the given text.
      super(location, null);
      this.text = text;
    }

    @Override
    public Component getSubtitle() {
      return this.text;
    }
  }
}
