// Stand-in for Minecraft's net.minecraft.world.level.MoonPhase: only what this project calls.
package net.minecraft.world.level;

public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    public int index() { return ordinal(); }
}
