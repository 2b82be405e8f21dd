/*
 * Each client tick, samples random columns around the camera to spawn rain splashes and to pick
 * spots for rain and snow sounds, for levels whose weather view is a ClientWeather. tick scatters
 * candidates over the weather-radius square and keeps those strong relative to the nearby peak
 * whose surface lies near the camera's height. Rain spots get a splash through splash, and
 * afterwards at most one rain sound, via rainSound, and one snow sound are played from the last
 * kept spots. The random source, the reused position and both sound counters are static, so they
 * are shared by every call.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.ColumnCache;
import com.melnevex.environment.weather.server.LocalWeathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Rain splash particles and rain and snow sounds for levels whose weather is local.
 */
public final class RainTicker {
	private static final RandomSource RANDOM = RandomSource.create();
	private static final BlockPos.MutableBlockPos SPOT = new BlockPos.MutableBlockPos();

	/**
	 * Ticks since the last rain sound; it advances only on ticks that found a rain spot, and the
	 * chance to play grows with it: 0 never, 1 gives 1 in 3, 2 gives 2 in 3, 3 or more always.
	 */
	private static int rainSoundTime;
	private static int snowSoundTime;

	private RainTicker() {
	}

	/** @return True when the level's weather is local and was handled here. */
	public static boolean tick(final ClientLevel level) {
		if (LocalWeathers.view(level) instanceof final ClientWeather weather) {
			final Minecraft mc = Minecraft.getInstance();
			final float peak = weather.nearby();
			// Still returns true, so weak local weather counts as handled while nothing is spawned
			// or played.
			if (peak <= 0.2F) {
				return true;
			}
			final ColumnCache columns = weather.columns();
			final ParticleStatus particles = mc.options.particles().get();
			final int radius = mc.options.weatherRadius().get();
			final BlockPos camera = BlockPos.containing(mc.gameRenderer.mainCamera().position());
			final int diameter = 2 * radius + 1;
			// Candidate count grows with the area and the square of the nearby peak.
			int candidates = (int) (0.225F * diameter * diameter * peak * peak
				* WeatherClientConfig.density());
			// With radius 10 (diameter 21), peak 1 and density 1 this is 0.225 * 441, truncated to
			// 99 candidates; decreased particles halve it to 49.
			if (particles == ParticleStatus.DECREASED) {
				candidates /= 2;
			}
			BlockPos rainAt = null;
			BlockPos snowAt = null;
			float rainHere = 0F;
			float snowHere = 0F;
			for (int i = 0; i < candidates; i++) {
				final int x = camera.getX() + RANDOM.nextInt(diameter) - radius;
				final int z = camera.getZ() + RANDOM.nextInt(diameter) - radius;
				final float p = columns.precipitation(x, z);
				if (p <= 0.2F) {
					continue;
				}
				final float share = p / peak;
				// Keeps a candidate with chance (p / peak) squared: at p 0.5 under peak 1 only a
				// quarter survive, while columns at the peak always do.
				if (RANDOM.nextFloat() > share * share) {
					continue;
				}
				// Only surfaces within 10 blocks of the camera's height.
				final BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, SPOT.set(x, 0, z));
				// Also rejects columns whose heightmap sits at the level's floor, where nothing
				// motion-blocking stands.
				if (top.getY() <= level.getMinY() || top.getY() > camera.getY() + 10 || top.getY() < camera.getY() - 10) {
					continue;
				}
				final Biome.Precipitation falls = level.getPrecipitationAt(top);
				// Later kept spots overwrite earlier ones, so the sounds use the last spot of each
				// kind found this tick.
				if (falls == Biome.Precipitation.SNOW) {
					snowAt = top;
					snowHere = p;
				} else if (falls == Biome.Precipitation.RAIN) {
					// The splash and sound go on the surface block itself, one below the heightmap
					// position.
					rainAt = top.below();
					rainHere = p;
					if (particles == ParticleStatus.MINIMAL) {
						break; // Minimal: stop at the first rain spot without a splash.
					}
					splash(level, rainAt);
				}
			}

			final float volume = WeatherClientConfig.volume();
			if (rainAt != null && RANDOM.nextInt(3) < rainSoundTime++) {
				// Resets even when volume is zero, so muting leaves the cadence unchanged.
				rainSoundTime = 0;
				if (volume > 0F) {
					rainSound(level, camera, rainAt, rainHere, volume);
				}
			}
			// Snow also needs strength above 0.4 and rolls against six, so it sounds rarer than
			// rain; at strength 1 the loudness is 0.14 times the volume.
			if (snowAt != null && snowHere > 0.4F && RANDOM.nextInt(6) < snowSoundTime++) {
				snowSoundTime = 0;
				final float loud = (0.04F + 0.1F * snowHere) * volume;
				if (loud > 0F) {
					level.playLocalSound(snowAt, WeatherSounds.SNOW, SoundSource.WEATHER, loud, 1F, false);
				}
			}
			return true;
		}
		return false;
	}

	/** A rain drop on the surface, or smoke on lava, magma or a lit campfire. */
	private static void splash(final ClientLevel level, final BlockPos at) {
		final double bx = RANDOM.nextDouble();
		final double bz = RANDOM.nextDouble();
		final BlockState block = level.getBlockState(at);
		final FluidState fluid = level.getFluidState(at);
		// Takes the higher of the block's collision top at the random point and the fluid height,
		// so drops sit on slabs and water surfaces.
		final double top = Math.max(block.getCollisionShape(level, at).max(Direction.Axis.Y, bx, bz),
			fluid.getHeight(level, at));
		final ParticleOptions type = !fluid.is(FluidTags.LAVA) && !block.is(Blocks.MAGMA_BLOCK)
			&& !CampfireBlock.isLitCampfire(block) ? ParticleTypes.RAIN : ParticleTypes.SMOKE;
		level.addParticle(type, at.getX() + bx, at.getY() + top, at.getZ() + bz, 0D, 0D, 0D);
	}

	/**
	 * Plays rain at the spot; quieter and muffled when the spot is above the camera and the camera
	 * is under cover, heavier from 0.6 up.
	 */
	private static void rainSound(
		final ClientLevel level, final BlockPos camera, final BlockPos at, final float p, final float volume) {
		// Roofed only when the spot is more than one block above the camera and the camera's
		// column has a motion-blocking surface above the camera.
		final boolean roofed = at.getY() > camera.getY() + 1
			&& level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, camera).getY() > Mth.floor(camera.getY());
		final SoundEvent sound = roofed ? WeatherSounds.RAIN_ABOVE
			: p >= 0.6F ? WeatherSounds.RAIN_HEAVY : WeatherSounds.RAIN;
		// At p 0.6 in the open this picks the heavy sound at 0.1 + 0.12 = 0.22 before volume;
		// pitch varies between 0.9 and 1.1.
		final float loud = roofed ? 0.08F + 0.12F * p : 0.1F + 0.2F * p;
		level.playLocalSound(at, sound, SoundSource.WEATHER, loud * volume, 0.9F + RANDOM.nextFloat() * 0.2F, false);
	}
}
