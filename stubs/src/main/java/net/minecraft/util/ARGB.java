// Stand-in for Minecraft's net.minecraft.util.ARGB: only what this project calls.
package net.minecraft.util;

/** Packed colour arithmetic. */
public final class ARGB {
    /** The colour with its alpha scaled by {@code factor}. */
    public static int multiplyAlpha(int argb, float factor) {
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.clamp(factor, 0f, 1f));
        return (a << 24) | (argb & 0xFFFFFF);
    }
    private ARGB() {
    }

    /** White at the given alpha, 0 to 1. */
    public static int white(float alpha) {
        return Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | 0xFFFFFF;
    }
}
