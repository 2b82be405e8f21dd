/*
 * Lists every biome the stitched world can place, each carrying the path of the vanilla biome it
 * resembles, the ground cover it lays down and a colour for maps. Callers read the three public
 * final fields directly, and isSea groups the ocean biomes.
 */
package com.melnevex.portals.dim.planet;

/** Everything the stitched world wears, named for the vanilla biome it resembles. */
public enum PlanetBiome {

    // Cold
    SNOWY_PLAINS("snowy_plains", Surface.GRASS, 0xF0F4F8),
    ICE_SPIKES("ice_spikes", Surface.SNOW, 0xB4DCF0),
    SNOWY_TAIGA("snowy_taiga", Surface.GRASS, 0xC8D8D0),

    // Temperate
    TAIGA("taiga", Surface.GRASS, 0x3E6E58),
    OLD_GROWTH_SPRUCE_TAIGA("old_growth_spruce_taiga", Surface.PODZOL, 0x55644A),
    OLD_GROWTH_PINE_TAIGA("old_growth_pine_taiga", Surface.PODZOL, 0x59663C),
    PLAINS("plains", Surface.GRASS, 0x8DB360),
    SUNFLOWER_PLAINS("sunflower_plains", Surface.GRASS, 0xB5DB88),
    MEADOW("meadow", Surface.GRASS, 0x9CC87A),
    FOREST("forest", Surface.GRASS, 0x2E7D32),
    FLOWER_FOREST("flower_forest", Surface.GRASS, 0x2D8E49),
    BIRCH_FOREST("birch_forest", Surface.GRASS, 0x307444),
    DARK_FOREST("dark_forest", Surface.GRASS, 0x40511A),
    CHERRY_GROVE("cherry_grove", Surface.GRASS, 0xE8A0C8),
    SWAMP("swamp", Surface.GRASS, 0x4C763C),

    // Hot
    SAVANNA("savanna", Surface.GRASS, 0xBDB25F),
    SAVANNA_PLATEAU("savanna_plateau", Surface.GRASS, 0xA79D64),
    SPARSE_JUNGLE("sparse_jungle", Surface.GRASS, 0x628B17),
    JUNGLE("jungle", Surface.GRASS, 0x537B09),
    BAMBOO_JUNGLE("bamboo_jungle", Surface.GRASS, 0x768E14),
    MANGROVE_SWAMP("mangrove_swamp", Surface.MUD, 0x67352B),

    // Dry
    DESERT("desert", Surface.SAND, 0xFA9418),
    BADLANDS("badlands", Surface.BADLANDS, 0xD94515),
    WOODED_BADLANDS("wooded_badlands", Surface.BADLANDS, 0xB09765),

    // Highlands
    WINDSWEPT_HILLS("windswept_hills", Surface.GRASS, 0x707870),
    WINDSWEPT_SAVANNA("windswept_savanna", Surface.GRASS, 0xE5DA87),
    GROVE("grove", Surface.GRASS, 0x88BB88),
    SNOWY_SLOPES("snowy_slopes", Surface.SNOW, 0xDDE8EE),
    FROZEN_PEAKS("frozen_peaks", Surface.SNOW, 0xA0A0FF),
    JAGGED_PEAKS("jagged_peaks", Surface.SNOW, 0xDCDCDC),
    STONY_PEAKS("stony_peaks", Surface.STONE, 0x888888),

    // Coast
    BEACH("beach", Surface.SAND, 0xFADE55),
    SNOWY_BEACH("snowy_beach", Surface.SAND, 0xFAF0C0),
    STONY_SHORE("stony_shore", Surface.STONE, 0xA2A284),
    /**
     * Both river biomes share the RIVER_BED cover, so the two differ only in path and colour.
     */
    RIVER("river", Surface.RIVER_BED, 0x3060F0),
    /**
     * Same map colour as FROZEN_PEAKS, so a colour does not identify a single biome.
     */
    FROZEN_RIVER("frozen_river", Surface.RIVER_BED, 0xA0A0FF),

    // Oceans
    WARM_OCEAN("warm_ocean", Surface.SEA_SAND, 0x0080C0),
    LUKEWARM_OCEAN("lukewarm_ocean", Surface.SEA_SAND, 0x0060B0),
    DEEP_LUKEWARM_OCEAN("deep_lukewarm_ocean", Surface.SEA_SAND, 0x004090),
    OCEAN("ocean", Surface.SEA_GRAVEL, 0x0040A0),
    DEEP_OCEAN("deep_ocean", Surface.SEA_GRAVEL, 0x002070),
    COLD_OCEAN("cold_ocean", Surface.SEA_GRAVEL, 0x203880),
    DEEP_COLD_OCEAN("deep_cold_ocean", Surface.SEA_GRAVEL, 0x182860),
    FROZEN_OCEAN("frozen_ocean", Surface.SEA_GRAVEL, 0x7070D6),
    DEEP_FROZEN_OCEAN("deep_frozen_ocean", Surface.SEA_GRAVEL, 0x404090),

    // Other
    MUSHROOM_FIELDS("mushroom_fields", Surface.MYCELIUM, 0xA87BA8),
    PALE_GARDEN("pale_garden", Surface.GRASS, 0x8E9A8C),
    DAPPLED_FOREST("dappled_forest", Surface.PODZOL, 0x4F7446),
    OLD_GROWTH_BIRCH_FOREST("old_growth_birch_forest", Surface.GRASS, 0x4C8C58),
    WINDSWEPT_FOREST("windswept_forest", Surface.GRASS, 0x5A7A5A),
    WINDSWEPT_GRAVELLY_HILLS("windswept_gravelly_hills", Surface.GRAVEL, 0x8C8C84),
    ERODED_BADLANDS("eroded_badlands", Surface.BADLANDS, 0xE05A1E),

    // Underground
    LUSH_CAVES("lush_caves", Surface.STONE, 0x5C8C3A),
    DRIPSTONE_CAVES("dripstone_caves", Surface.STONE, 0x7A5A48),
    DEEP_DARK("deep_dark", Surface.STONE, 0x10252A);

    /** The ground cover a biome lays on its surface. */
    public enum Surface {
        /**
         * Ocean biomes use only SEA_SAND or SEA_GRAVEL, and the cave biomes all use STONE.
         */
        GRASS, PODZOL, MUD, SAND, BADLANDS, SNOW, STONE, RIVER_BED,
        SEA_SAND, SEA_GRAVEL, MYCELIUM, GRAVEL;
    }

    /**
     * In every constant this is the constant's name in lowercase.
     */
    public final String vanillaPath;
    public final Surface surface;
    /**
     * Each value fits in 24 bits, so the top byte is always zero.
     */
    public final int mapColor;

    PlanetBiome(String vanillaPath, Surface surface, int mapColor) {
        this.vanillaPath = vanillaPath;
        this.surface = surface;
        this.mapColor = mapColor;
    }

    /** True for the ocean biomes. */
    public boolean isSea() {
        // OCEAN itself has no underscore before OCEAN in its name, hence the separate check;
        // together they match the nine ocean constants, while rivers, beaches and shores stay
        // false.
        return name().endsWith("_OCEAN") || this == OCEAN;
    }
}
