// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what this project calls.
package net.minecraft.world.level.material;

/**
 * Each colour here keeps only its RGB value and no numeric id, unlike Minecraft's map colours;
 * calculateARGBColor scales each channel by the brightness modifier over 255 and returns it fully
 * opaque.
 */
public class MapColor {
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(0x9F5224);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(0x999999);
    public static final MapColor DEEPSLATE = new MapColor(0x646464);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor WOOL = new MapColor(0xC7C7C7);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(0x7FCC19);
    public static final MapColor COLOR_BLUE = new MapColor(0x334CB2);
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor COLOR_YELLOW = new MapColor(0xE5E533);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(0xD1B1A1);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(0xBA8524);
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(0x876B62);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public enum Brightness { LOW(180), NORMAL(220), HIGH(255), LOWEST(135); public final int modifier; Brightness(int modifier) { this.modifier = modifier; } }
    public int calculateARGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        return 0xFF000000 | ((col >> 16 & 255) * m / 255) << 16 | ((col >> 8 & 255) * m / 255) << 8 | (col & 255) * m / 255;
    }
    public final int col;
    private MapColor(int col) { this.col = col; }
}
