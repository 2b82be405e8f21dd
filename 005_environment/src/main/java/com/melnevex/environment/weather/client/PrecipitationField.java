package com.melnevex.environment.weather.client;

/**
 * Coarse grid of precipitation samples, one per CELL-by-CELL block cell, blended bilinearly per
 * block.
 */
public final class PrecipitationField {
	/** Blocks per cell side. */
	public static final int CELL = 4;

	/** Nothing is drawn at or below this; everything fades in across the next 0.15. */
	public static final float EDGE_LOW = 0.15F;

	/**
	 * The ramp's upper end; at or above it the edge factor is full.
	 */
	public static final float EDGE_HIGH = 0.30F;

	/** Even a weak column keeps this much of its drops, so the sheet stays ragged instead of
	 * cutting off in rings. */
	public static final float SPARSEST = 0.35F;

	/** Largest radius in blocks the field covers. */
	public static final int MAX_RADIUS = 16;

	/**
	 * Cells per row and column; 11 covers a radius of 16 (up to 9 spanned cells plus two for the
	 * blend).
	 */
	private static final int SIDE = 11;

	private final float[] cells = new float[SIDE * SIDE];
	private int cellX;
	private int cellZ;
	private int side;
	private float max;

	/** Samples every cell covering the square of the given radius around the centre. */
	public void fill(final Sampler sampler, final int centerX, final int centerZ, final int radius) {
		// Radius is clamped so the spanned cells fit in SIDE.
		final int r = Math.clamp(radius, 0, MAX_RADIUS);
		this.cellX = cellOf(centerX - r);
		this.cellZ = cellOf(centerZ - r);
		final int spanX = cellOf(centerX + r) - this.cellX;
		final int spanZ = cellOf(centerZ + r) - this.cellZ;
		// Two extra cells so the bilinear blend at the far edge still has a neighbour; capped so
		// the arrays are never overrun.
		this.side = Math.min(Math.max(spanX, spanZ) + 2, SIDE);
		this.max = 0F;
		for (int row = 0; row < this.side; row++) {
			for (int col = 0; col < this.side; col++) {
				// Each cell is sampled at its middle block, e.g. cell 2 samples block 10.
				final float p = sampler.precipitation((this.cellX + col) * CELL + CELL / 2, (this.cellZ + row) * CELL + CELL / 2);
				this.cells[row * SIDE + col] = p;
				this.max = Math.max(this.max, p);
			}
		}
	}

	/** The largest sampled value; the blend never exceeds it, so it serves as a cheap gate. */
	public float max() {
		return this.max;
	}

	/** Bilinear blend of the four samples nearest to the block. */
	public float at(final int x, final int z) {
		final float fx = centre(x) - this.cellX;
		final float fz = centre(z) - this.cellZ;
		// Clamped to side - 2 so i + 1 and i + SIDE stay inside the filled block.
		final int cx = Math.clamp((int) Math.floor(fx), 0, this.side - 2);
		final int cz = Math.clamp((int) Math.floor(fz), 0, this.side - 2);
		final float tx = Math.clamp(fx - cx, 0F, 1F);
		final float tz = Math.clamp(fz - cz, 0F, 1F);
		final int i = cz * SIDE + cx;
		final float north = this.cells[i] + (this.cells[i + 1] - this.cells[i]) * tx;
		final float south = this.cells[i + SIDE] + (this.cells[i + SIDE + 1] - this.cells[i + SIDE]) * tx;
		return north + (south - north) * tz;
	}

	/** The cell a block sits in. */
	private static int cellOf(final int block) {
		return (int) Math.floor(centre(block));
	}

	private static float centre(final int block) {
		// Cell coordinate measured so sample centres land on whole numbers: block 10 gives (10.5 -
		// 2) / 4 = 2.125.
		return (block + 0.5F - CELL / 2F) / CELL;
	}

	/** Edge ramp plus a floor, so even the faintest shower puts a visible streak on-screen. */
	public static float alpha(final float precipitation) {
		final float edge = smooth(EDGE_LOW, EDGE_HIGH, precipitation);
		if (edge <= 0F) {
			return 0F;
		}
		// Past the edge, strength 0.2 gives 0.4 and 0.7 reaches full alpha.
		return edge * Math.clamp(0.4F + (precipitation - 0.2F) * 1.2F, 0.4F, 1F);
	}

	/** Share of columns kept, growing with strength from SPARSEST up to all. */
	public static float keep(final float precipitation) {
		// Strength 0.2 keeps SPARSEST; about 0.7 keeps every column.
		return Math.clamp(SPARSEST + (precipitation - 0.2F) * 1.3F, SPARSEST, 1F);
	}

	/**
	 * Deterministic per-column hash in [0, 1). Salt picks the column's other randoms.
	 */
	public static float hash01(final int x, final int z, final int salt) {
		// Odd multipliers spread the inputs; the shifts and multiplies that follow mix high bits
		// into low ones.
		int h = x * 0x27D4EB2D ^ z * 0x165667B1 ^ salt * 0x9E3779B9;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// Uses the top 24 bits so the float is exact and strictly below 1.
		return (h >>> 8) * (1F / (1 << 24));
	}

	/** Per-column scatter in [-1.5, 1.5], in steps of 1/8. */
	public static float wander(final int x, final int z) {
		// 25 steps from 0 to 24, shifted by 12, give -12/8 to 12/8.
		return ((int) (hash01(x, z, 4) * 25F) - 12) / 8F;
	}

	/**
	 * Smoothstep: 0 at or below from, 1 at or above to, smooth in between.
	 */
	public static float smooth(final float from, final float to, final float x) {
		final float t = Math.clamp((x - from) / (to - from), 0F, 1F);
		return t * t * (3F - 2F * t);
	}

	@FunctionalInterface
	public interface Sampler {
		float precipitation(int x, int z);
	}
}
