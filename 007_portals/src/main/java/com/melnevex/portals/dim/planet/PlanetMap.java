package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * A rendered, pixel form of a {@link PlanetModel}: biome, height and
 * continent id per pixel covering the whole world, sampled at pixel centres.
 */
public final class PlanetMap {

    /** A continent's name and where to pin it on this render (pixel coords). */
    public record Label(int continent, String name, float x, float y, int pixels) {}

    public final int width;
    public final int height;
    public final int blocksX;
    public final int blocksZ;
    /** Biome ordinals ({@link PlanetBiome}), row-major. */
    public final byte[] biome;
    /** Height in 2-block bands: band * 2 - 64 = block Y. */
    public final byte[] elevation;
    /** Continent index + 1 per pixel, 0 = none. */
    public final byte[] continent;
    /** Continents at their centres on the map. */
    public final List<Label> labels;

    public PlanetMap(int width, int height, int blocksX, int blocksZ,
                     byte[] biome, byte[] elevation, byte[] continent, List<Label> labels) {
        int pixels = width * height;
        if (width < 1 || height < 1 || biome.length != pixels
                || elevation.length != pixels || continent.length != pixels) {
            throw new IllegalArgumentException("a planet map needs one biome, height and continent per pixel");
        }
        this.width = width;
        this.height = height;
        this.blocksX = blocksX;
        this.blocksZ = blocksZ;
        this.biome = biome;
        this.elevation = elevation;
        this.continent = continent;
        this.labels = List.copyOf(labels);
    }

    /**
     * Render a model at <= {@code longSide} pixels on the long edge, keeping
     * the world's aspect ratio.
     */
    public static PlanetMap render(PlanetModel model, int longSide) {
        PlanetSettings s = model.settings();
        int bx = s.blocksX();
        int bz = s.blocksZ();
        int w;
        int h;
        if (bx >= bz) {
            // Never more pixels than blocks, so a small world renders at one pixel per block at
            // most.
            w = Math.min(longSide, bx);
            // The short side follows the world's aspect ratio but is never below 1; e.g. a
            // 4096x1024 world at longSide 512 gives 512x128.
            h = Math.max(1, (int) Math.round((double) w * bz / bx));
        } else {
            h = Math.min(longSide, bz);
            w = Math.max(1, (int) Math.round((double) h * bx / bz));
        }
        byte[] biome = new byte[w * h];
        byte[] elevation = new byte[w * h];
        byte[] continent = new byte[w * h];
        int width = w;
        int height = h;
        // Rows are written in parallel; each row writes only its own slice of the arrays, so no
        // locking is needed.
        IntStream.range(0, h).parallel().forEach(j -> {
            // Samples at the pixel centre; with bz 1024 and height 128, row 0 reads block Z 4.
            int z = (int) ((j + 0.5) * bz / height);
            for (int i = 0; i < width; i++) {
                int x = (int) ((i + 0.5) * bx / width);
                PlanetModel.Column c = model.column(x, z);
                int k = j * width + i;
                biome[k] = (byte) c.biome().ordinal();
                // World Y -> 2-block band, clamped to 0..191.
                elevation[k] = (byte) Math.clamp((c.height() + 65) / 2, 0, 191);
                // Stored as index + 1 so a continent index of -1 becomes 0, meaning none; indices
                // above 254 wrap in the byte.
                continent[k] = (byte) (c.continent() + 1);
            }
        });
        return new PlanetMap(w, h, bx, bz, biome, elevation, continent, labels(model, w, h, continent));
    }

    /**
     * Pins each continent at its pixels' circular mean, so a continent that
     * wraps around the map edge still gets its label on itself.
     */
    private static List<Label> labels(PlanetModel model, int w, int h, byte[] continent) {
        List<PlanetModel.Continent> named = model.continents();
        List<Label> out = new ArrayList<>();
        for (PlanetModel.Continent c : named) {
            int id = c.index() + 1;
            double sx = 0, cx = 0, sy = 0, cy = 0;
            int count = 0;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // The byte comparison holds only while id stays below 128; larger ids read
                    // back as negative bytes.
                    if (continent[j * w + i] != id) {
                        continue;
                    }
                    // Each axis is treated as an angle around a circle, so pixels on both sides of
                    // a wrapping edge average near the edge rather than near the middle.
                    double a = 2.0 * Math.PI * (i + 0.5) / w;
                    double b = 2.0 * Math.PI * (j + 0.5) / h;
                    sx += Math.sin(a);
                    cx += Math.cos(a);
                    sy += Math.sin(b);
                    cy += Math.cos(b);
                    count++;
                }
            }
            // Continents with no pixels at this resolution get no label.
            if (count == 0) {
                continue;
            }
            // atan2 returns -pi..pi; adding 1 and taking % 1 maps that to 0..1 before scaling to
            // pixels.
            double x = (Math.atan2(sx, cx) / (2.0 * Math.PI) + 1.0) % 1.0 * w;
            double y = (Math.atan2(sy, cy) / (2.0 * Math.PI) + 1.0) % 1.0 * h;
            out.add(new Label(c.index(), c.name(), (float) x, (float) y, count));
        }
        return out;
    }

    public PlanetBiome biomeAt(int i, int j) {
        // The byte is read unsigned, so up to 256 biome ordinals survive the round trip.
        return PlanetBiome.values()[biome[index(i, j)] & 0xFF];
    }

    public int heightAt(int i, int j) {
        return (elevation[index(i, j)] & 0xFF) * 2 - 64;
    }

    public int continentAt(int i, int j) {
        return (continent[index(i, j)] & 0xFF) - 1;
    }

    private int index(int i, int j) {
        // floorMod makes lookups wrap, so neighbours of an edge pixel come from the opposite edge,
        // matching a world that wraps.
        return Math.floorMod(j, height) * width + Math.floorMod(i, width);
    }

    /**
     * RGB colors per pixel, row-major: biome map colours with depth-tinted
     * water, whitening and browning with altitude, relief shading and darkened
     * coastlines.
     */
    public int[] colors() {
        int[] out = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                out[j * width + i] = color(i, j);
            }
        }
        return out;
    }

    private int color(int i, int j) {
        PlanetBiome b = biomeAt(i, j);
        int y = heightAt(i, j);
        // 63 is sea level here; a pixel whose band reads back below it is drawn as water.
        boolean water = y < 63;
        if (water) {
            // Water darkens with depth, reaching its deepest tone 40 blocks below sea level.
            double depth = Math.clamp((63 - y) / 40.0, 0.0, 1.0);
            // Non-sea biomes below sea level, such as rivers or lakes, get a fixed blue instead of
            // their own colour.
            int base = b.isSea() ? b.mapColor : 0x3A78C8;
            int shallow = mix(base, 0x5AA8D8, 0.45);
            return mix(shallow, mix(base, 0x0A1840, 0.35), depth);
        }
        // Relief light from the west and north neighbours, with the slope
        // measured over the pixel's ground size in blocks. Clamped hard so
        // steep slopes are shaded, not blackened.
        double scale = Math.max(1.0, (double) blocksX / width);
        double slope = (heightAt(i - 1, j) - y + (heightAt(i, j - 1) - y)) / (2.0 * scale);
        // Light is in 0.65..1.30, so a positive slope (neighbours higher on the west or north)
        // darkens the pixel.
        double light = 1.0 + Math.clamp(-slope * 0.9, -0.35, 0.30);
        double climb = Math.clamp((y - 63) / 160.0, 0.0, 1.0);
        // Each land biome keeps its own colour; heights more than 110 blocks
        // above sea level whiten (except badlands), and everything browns
        // slightly with altitude.
        int base = b.mapColor;
        if (y > 63 + 110 && b != PlanetBiome.BADLANDS && b != PlanetBiome.ERODED_BADLANDS) {
            // Whitening ramps over 40 blocks and stops at 85% so the biome tint still shows on
            // peaks.
            base = mix(base, 0xF4F6F8, Math.clamp((y - 63 - 110) / 40.0, 0.0, 0.85));
        }
        base = mix(base, 0xB8B0A0, climb * 0.25);
        int shaded = scale(base, light);
        // Coastline: shore rings darken.
        boolean coast = heightAt(i + 1, j) < 63
                || heightAt(i - 1, j) < 63
                || heightAt(i, j + 1) < 63
                || heightAt(i, j - 1) < 63;
        // Rivers are skipped so their banks aren't darkened like sea shores.
        return coast && b != PlanetBiome.RIVER && b != PlanetBiome.FROZEN_RIVER ? scale(shaded, 0.72) : shaded;
    }

    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        // Assumes both inputs are plain 0xRRGGBB; any alpha bits are dropped.
        return r << 16 | g << 8 | bl;
    }

    static int scale(int rgb, double k) {
        // Clamping keeps brightening from overflowing into a neighbouring channel.
        int r = (int) Math.clamp(((rgb >> 16) & 0xFF) * k, 0, 255);
        int g = (int) Math.clamp(((rgb >> 8) & 0xFF) * k, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * k, 0, 255);
        return r << 16 | g << 8 | b;
    }
}
