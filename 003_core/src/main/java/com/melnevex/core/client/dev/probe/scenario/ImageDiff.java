package com.melnevex.core.client.dev.probe.scenario;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Pixel difference between two images, reported in 8-bit levels per channel
 * so the number means what it looks like.
 */
public record ImageDiff(long pixels, long differing, long over2, long over16,
                        int maxDiff, double meanAbs, double lumaA, double lumaB) {

    /** Compares two ARGB buffers packed the way {@link NativeImage#getPixel(int, int)} reads them. */
    public static ImageDiff compare(int[] a, int[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("images differ in size: " + a.length + " and " + b.length + " pixels");
        }
        long differing = 0, over2 = 0, over16 = 0, absSum = 0;
        int max = 0;
        double lumaA = 0, lumaB = 0;
        for (int i = 0; i < a.length; i++) {
            int pa = a[i];
            int pb = b[i];
            lumaA += luma(pa);
            lumaB += luma(pb);
            if (pa == pb) {
                continue;
            }
            int worst = 0;
            // Shifts 0, 8 and 16 cover blue, green and red; alpha is never compared.
            for (int shift = 0; shift <= 16; shift += 8) {
                int d = Math.abs(((pa >> shift) & 0xff) - ((pb >> shift) & 0xff));
                absSum += d;
                worst = Math.max(worst, d);
            }
            // Pixels whose words differ only in alpha reach here with worst 0 and are not counted
            // as differing.
            if (worst > 0) {
                differing++;
            }
            if (worst > 2) {
                over2++;
            }
            if (worst > 16) {
                over16++;
            }
            max = Math.max(max, worst);
        }
        // Guards against division by zero on empty input; the means are then 0.
        int n = Math.max(1, a.length);
        // The mean is per channel: a pixel off by 3, 0 and 0 adds 1.0 over one pixel.
        return new ImageDiff(a.length, differing, over2, over16, max,
                absSum / (3.0 * n), lumaA / n, lumaB / n);
    }

    /** ITU-R BT.601 luma of an ARGB pixel. */
    static double luma(int argb) {
        return 0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff) + 0.114 * (argb & 0xff);
    }

    public boolean identical() {
        return differing == 0;
    }

    /** Percentage of pixels off by more than 2/255 in some channel. */
    public double percentOver2() {
        return pixels == 0 ? 0 : 100.0 * over2 / pixels;
    }

    /** Percentage of pixels off by more than 16/255 in some channel - gross change. */
    public double percentOver16() {
        return pixels == 0 ? 0 : 100.0 * over16 / pixels;
    }

    /**
     * Gain-boosted difference as a PNG: grey where the images agree, red where
     * {@code b} is brighter, blue where it is darker, boost-proportional.
     */
    public static void writePicture(Path file, int width, int height, int[] a, int[] b, double gain) throws IOException {
        Files.createDirectories(file.getParent());
        try (NativeImage out = new NativeImage(width, height, false)) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    // Gain scales the luma difference, so a change of 2 levels at gain 20 adds 40
                    // to the tinted channel.
                    double d = (luma(b[i]) - luma(a[i])) * gain;
                    int grey = (int) (0.35 * luma(a[i]));
                    int argb;
                    // Pixels that differ only in blue-green balance or alpha still get tinted even
                    // when d is 0; only exact equality stays grey.
                    if (a[i] == b[i]) {
                        argb = 0xff000000 | grey << 16 | grey << 8 | grey;
                    } else if (d >= 0) {
                        // The fixed 80 makes any change visible over the dimmed grey even when d
                        // is tiny.
                        argb = 0xff000000 | clamp(grey + 80 + d) << 16 | grey << 8 | grey;
                    } else {
                        argb = 0xff000000 | grey << 16 | grey << 8 | clamp(grey + 80 - d);
                    }
                    out.setPixel(x, y, argb);
                }
            }
            out.writeToFile(file);
        }
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
