package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.server.LocalWeathers;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws rain and snow columns as custom quads with per-column alpha, wind lean and light, for
 * levels whose weather is local.
 *
 * @see WeatherLook
 */
public final class PrecipitationRenderer {
	private static final Identifier RAIN_TEXTURE = Identifier.withDefaultNamespace("textures/environment/rain.png");
	private static final Identifier SNOW_TEXTURE = Identifier.withDefaultNamespace("textures/environment/snow.png");

	/**
	 * Placeholder entries; only the list sizes are used, to match the column counts checked in
	 * build.
	 */
	private static final WeatherEffectRenderer.ColumnInstance STAND_IN =
		new WeatherEffectRenderer.ColumnInstance(0, 0, 0, 0, 0F, 0F, 0);

	/** Peak alpha of snow columns. */
	private static final float SNOW_ALPHA = 0.8F;

	public static Identifier rainTexture() {
		return RAIN_TEXTURE;
	}

	public static Identifier snowTexture() {
		return SNOW_TEXTURE;
	}

	public static boolean local(final ClientLevel level) {
		return LocalWeathers.view(level) instanceof ClientWeather;
	}

	private final PrecipitationField field = new PrecipitationField();
	private final Columns rain = new Columns();
	private final Columns snow = new Columns();
	private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

	private @Nullable ByteBufferBuilder bytes;
	private boolean owned;
	private int radius;
	private float rainLean;
	private float snowLean;
	private float upwindX = -1F;
	private float upwindZ;

	/** Whether the last extract took this frame's weather: the local renderer then prepares it. */
	public boolean owns() {
		return this.owned;
	}

	/**
	 * True when this renderer owns this level's weather. Runs even with nothing falling, so the
	 * state's column lists are cleared.
	 *
	 * @param level The level being extracted.
	 * @param state The state the column lists and radius are written to.
	 * @return True when the level's weather is local.
	 */
	public boolean extract(final ClientLevel level, final float partialTicks,
						   final Vec3 camera, final WeatherRenderState state) {
		// Reset first so a level without local weather never leaves a stale true.
		this.owned = false;
		if (LocalWeathers.view(level) instanceof final ClientWeather weather) {
			this.owned = true;
			this.rain.clear();
			this.snow.clear();
			// Cleared before any early return so no previous frame's columns survive.
			state.rainColumns.clear();
			state.snowColumns.clear();
			this.radius = Math.min(Minecraft.getInstance().options.weatherRadius().get(),
				PrecipitationField.MAX_RADIUS);
			state.radius = this.radius;

			if (!weather.columns().anyWet()) {
				return true;
			}
			final int cx = Mth.floor(camera.x);
			final int cy = Mth.floor(camera.y);
			final int cz = Mth.floor(camera.z);
			this.field.fill(weather.precipitation(), cx, cz, this.radius);
			if (this.field.max() <= PrecipitationField.EDGE_LOW) {
				return true;
			}

			// Span covers every block in the square, e.g. radius 16 gives 33 by 33, 1089 columns.
			final int span = this.radius * 2 + 1;
			this.rain.ensure(span * span);
			this.snow.ensure(span * span);
			// Sized for every block in range; gating only drops columns.
			final float density = WeatherClientConfig.density();
			final boolean calm = WeatherClientConfig.calm();
			this.rainLean = WeatherLook.rainLean(weather.wind(), calm);
			this.snowLean = WeatherLook.snowLean(weather.wind(), weather.blizzard(), calm);
			this.upwindX = -weather.windX();
			this.upwindZ = -weather.windZ();

			// Ticks are wrapped to 17 bits so the float fall time keeps its precision.
			final int wrappedTicks = (int) (level.getGameTime() & 0x1FFFF);
			final float snowFall = weather.snowFall(partialTicks);
			final float snowWander = weather.snowWander(partialTicks);
			final int seaLevel = level.getSeaLevel();
			for (int z = cz - this.radius; z <= cz + this.radius; z++) {
				for (int x = cx - this.radius; x <= cx + this.radius; x++) {
					if (x == cx && z == cz) {
						continue; // The camera's own column is never drawn.
					}
					final float p = this.field.at(x, z);
					final float alpha = PrecipitationField.alpha(p);
					if (alpha <= 0.004F
						|| PrecipitationField.hash01(x, z, 0) >= PrecipitationField.keep(p) * density) {
						continue;
					}
					// Columns over unloaded chunks are skipped because their height is unknown.
					if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
						continue;
					}
					final int terrain = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
					final int bottom = Math.max(cy - this.radius, terrain); // Never through the ground.
					final int top = Math.max(cy + this.radius, terrain);
					// Equal ends mean the terrain is above the whole visible range.
					if (top == bottom) {
						continue;
					}
					// The biome decides whether the column is rain, snow or nothing.
					final Biome.Precipitation falls = level.getBiome(this.pos.set(x, cy, z)).value()
						.getPrecipitationAt(this.pos, seaLevel);
					if (falls == Biome.Precipitation.NONE) {
						continue;
					}
					// Light at the lower end of the visible column.
					final int light = LightCoordsUtil.getLightCoords(level, this.pos.set(x, Math.max(cy, terrain), z));
					if (falls == Biome.Precipitation.RAIN) {
						// Per-column phase offset so neighbouring columns don't fall in step.
						final int tickOffset = (x * x * 3121 + x * 45238971 + z * z * 418711 + z * 13761) & 255;
						final float speed = 3F + PrecipitationField.hash01(x, z, 1);
						final float fall = wrappedTicks + tickOffset + partialTicks;
						// The remainder keeps v within one texture period of 32.
						final float v = -fall / 32F * speed % 32F;
						this.rain.add(x, z, bottom, top, 0F, v, light, alpha);
						state.rainColumns.add(STAND_IN);
					} else {
						final float u = PrecipitationField.hash01(x, z, 2)
							+ snowWander * PrecipitationField.wander(x, z);
						final float v = PrecipitationField.hash01(x, z, 3) - snowFall;
						// Snow is lit brighter: each light level moves a quarter of the way to full.
						final int bright = LightCoordsUtil.pack((LightCoordsUtil.block(light) * 3 + 15) / 4,
							(LightCoordsUtil.sky(light) * 3 + 15) / 4);
						this.snow.add(x, z, bottom, top, u, v, bright, alpha);
						state.snowColumns.add(STAND_IN);
					}
				}
			}
			// Intensity only signals whether anything will be drawn.
			state.intensity = this.rain.n + this.snow.n > 0 ? 1F : 0F;
			return true;
		}
		return false;
	}

	/** Returns null, clearing the state's lists, when their sizes no longer match the extracted
	 * columns; also null when nothing is to be drawn. */
	public @Nullable MeshData build(final Vec3 camera, final WeatherRenderState state) {
		// Sizes differ when the state was changed after extract; the mesh would not match its
		// lists.
		if (state.rainColumns.size() != this.rain.n || state.snowColumns.size() != this.snow.n) {
			state.rainColumns.clear();
			state.snowColumns.clear();
			return null;
		}
		if (this.rain.n + this.snow.n == 0) {
			return null;
		}
		// The buffer is sized on first use and kept; later frames reuse it.
		ByteBufferBuilder memory = this.bytes;
		if (memory == null) {
			// Four vertices per column.
			this.bytes = memory = new ByteBufferBuilder((this.rain.n + this.snow.n)
				* 4 * DefaultVertexFormat.PARTICLE.getVertexSize());
		}
		final BufferBuilder builder = new BufferBuilder(memory, PrimitiveTopology.QUADS, DefaultVertexFormat.PARTICLE);
		emit(builder, this.rain, camera, 1F, this.rainLean);
		emit(builder, this.snow, camera, SNOW_ALPHA, this.snowLean);
		return builder.buildOrThrow();
	}

	public void close() {
		if (this.bytes != null) {
			this.bytes.close();
		}
		this.bytes = null;
		this.owned = false;
	}

	/**
	 * Writes one quad per column, half a block to each side, perpendicular to the direction from
	 * the camera's block and leaned along the wind. The camera's own block falls back to a quad
	 * along x.
	 */
	private void emit(final VertexConsumer out, final Columns c, final Vec3 camera,
					  final float maxAlpha, final float lean) {
		final int bx = Mth.floor(camera.x);
		final int bz = Mth.floor(camera.z);
		// At least 1 so a zero radius does not divide by zero.
		final float radiusSq = Math.max(1, this.radius * this.radius);
		// Horizontal lean offset per block of height.
		final float sx = this.upwindX * lean;
		final float sz = this.upwindZ * lean;
		for (int i = 0; i < c.n; i++) {
			final float rx = (float) (c.x[i] + 0.5 - camera.x);
			final float rz = (float) (c.z[i] + 0.5 - camera.z);
			// Fades toward half alpha at the edge of the radius.
			final float alpha = Mth.lerp(Math.min((rx * rx + rz * rz) / radiusSq, 1F),
				maxAlpha, 0.5F) * c.alpha[i];
			final int color = ARGB.white(alpha);
			final int light = c.light[i];

			final int dx = c.x[i] - bx;
			final int dz = c.z[i] - bz;
			final float length = Mth.sqrt(dx * dx + dz * dz);
			// Half-width vector turned 90 degrees from the camera direction, half a block long.
			final float hx = length > 0F ? -dz / length * 0.5F : 0.5F;
			final float hz = length > 0F ? dx / length * 0.5F : 0F;
			final float top = (float) (c.top[i] - camera.y);
			final float bottom = (float) (c.bottom[i] - camera.y);
			// Each end's offset grows with its distance from the anchor height.
			final float anchor = WeatherLook.anchor(bottom, top);
			// The anchor height stays in place, so the quad pivots there.
			final float topX = rx + sx * (top - anchor);
			final float topZ = rz + sz * (top - anchor);
			final float bottomX = rx + sx * (bottom - anchor);
			final float bottomZ = rz + sz * (bottom - anchor);
			final float u0 = c.u[i];
			final float u1 = u0 + 1F;
			// The texture repeats every four blocks of height.
			final float v0 = c.bottom[i] * 0.25F + c.v[i];
			final float v1 = c.top[i] * 0.25F + c.v[i];
			out.addVertex(topX - hx, top, topZ - hz).setUv(u0, v0).setColor(color).setLight(light);
			out.addVertex(topX + hx, top, topZ + hz).setUv(u1, v0).setColor(color).setLight(light);
			out.addVertex(bottomX + hx, bottom, bottomZ + hz).setUv(u1, v1).setColor(color).setLight(light);
			out.addVertex(bottomX - hx, bottom, bottomZ - hz).setUv(u0, v1).setColor(color).setLight(light);
		}
	}

	/** Column data as parallel arrays. */
	private static final class Columns {
		int[] x = new int[0];
		int[] z = new int[0];
		int[] bottom = new int[0];
		int[] top = new int[0];
		int[] light = new int[0];
		float[] u = new float[0];
		float[] v = new float[0];
		float[] alpha = new float[0];
		int n;

		void clear() {
			this.n = 0;
		}

		/** Reallocates only when the capacity grows; contents are not kept. */
		void ensure(final int capacity) {
			// Contents are dropped on growth, so ensure must run before any add in a frame.
			if (this.x.length >= capacity) {
				return;
			}
			this.x = new int[capacity];
			this.z = new int[capacity];
			this.bottom = new int[capacity];
			this.top = new int[capacity];
			this.light = new int[capacity];
			this.u = new float[capacity];
			this.v = new float[capacity];
			this.alpha = new float[capacity];
		}

		/**
		 * No bounds check: callers must have ensured capacity beforehand.
		 */
		void add(final int x, final int z, final int bottom, final int top,
				 final float u, final float v, final int light, final float alpha) {
			this.x[this.n] = x;
			this.z[this.n] = z;
			this.bottom[this.n] = bottom;
			this.top[this.n] = top;
			this.u[this.n] = u;
			this.v[this.n] = v;
			this.light[this.n] = light;
			this.alpha[this.n] = alpha;
			this.n++;
		}
	}
}
