package com.melnevex.portals.dim.planet;

import org.jspecify.annotations.Nullable;

/** Where the tin and lead ores are at home. */
final class PlanetDeposits {
    /** Height above sea level a classic column needs for tin. */
    static final int CLASSIC_HILLS = 20;
    /** Altitude a tall interior column needs for tin. */
    static final int TALL_UPLAND = 40;
    /** Altitude a tall basin or passive-margin column needs for lead. */
    static final int TALL_KARST = 12;

    private PlanetDeposits() {}

    /** {@code Boolean.TRUE/FALSE} for tin and lead, {@code null} for any other metal. */
    static @Nullable Boolean home(PlanetModel model, String metal, int x, int y, int z) {
        // Only tin and lead have home rules; null tells the caller this check does not apply.
        return switch (metal) {
            case "tin" -> model.isTall()
                    ? tallTin(model.tallColumn(x, z), y)
                    : classicTin(model.column(x, z), y);
            case "lead" -> model.isTall()
                    ? tallLead(model.tallColumn(x, z), y)
                    : classicLead(model.column(x, z), y);
            default -> null;
        };
    }

    static boolean classicTin(PlanetModel.Column c, int y) {
        // Height counts from 63, so a column needs a surface at 83 or more: 83 - 63 = 20.
        return !c.water() && y <= c.height() && (c.height() - 63) >= CLASSIC_HILLS;
    }

    static boolean classicLead(PlanetModel.Column c, int y) {
        return y <= c.height() && c.cave() == PlanetBiome.DRIPSTONE_CAVES;
    }

    static boolean tallTin(TallColumn c, int y) {
        return !c.water() && y <= c.ground()
                && c.province() == TallColumn.Province.INTERIOR && c.altitude() >= TALL_UPLAND;
    }

    static boolean tallLead(TallColumn c, int y) {
        if (y > c.ground()) return false;
        // Dripstone caves make lead at home in any province, with or without water above.
        if (c.cave() == PlanetBiome.DRIPSTONE_CAVES) return true;
        // Outside dripstone caves, lead needs dry ground at least TALL_KARST high in a basin or
        // passive margin.
        return !c.water() && c.altitude() >= TALL_KARST
                && (c.province() == TallColumn.Province.BASIN
                    || c.province() == TallColumn.Province.PASSIVE_MARGIN);
    }
}
