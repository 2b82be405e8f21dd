// Stand-in for Minecraft's net.minecraft.util.Mth: only what this project calls.
package net.minecraft.util;

public class Mth {
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);
    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
    /**
     * Exact; the game's atan2 is a table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float wrapDegrees(float degrees) { float d = degrees % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
    public static double positiveModulo(double v, double m) { return ((v % m) + m) % m; }
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    /**
     * Exact; the game reads sin and cos from a lookup table, so its values differ slightly.
     */
    public static float sin(float value) { return (float) Math.sin(value); }
    public static float cos(float value) { return (float) Math.cos(value); }
    public static float sqrt(float value) { return (float) Math.sqrt(value); }
    public static int floor(double value) { return (int) Math.floor(value); }
    public static int ceil(double value) { return (int) Math.ceil(value); }
    public static int ceil(float value) { return (int) Math.ceil(value); }
    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return Math.min(Math.max(value, min), max); }
    public static double clamp(double value, double min, double max) { return Math.min(Math.max(value, min), max); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static int abs(int value) { return Math.abs(value); }
}
