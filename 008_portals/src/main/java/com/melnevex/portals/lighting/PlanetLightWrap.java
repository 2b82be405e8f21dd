/*
 * Adapts a planet wrap tile to core lighting's LightWrap. install registers a factory that asks
 * PlanetWrap for the tile of a level's generator and wraps it only when one exists. Each accessor
 * forwards unchanged to that tile's chunk mapping and chunk counts.
 */
package com.melnevex.portals.lighting;

import com.melnevex.core.light.LightWrap;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;

/**
 * Exposes a planet tile's chunk grid to core lighting.
 */
public record PlanetLightWrap(WrapTile tile) implements LightWrap {
    static void install() {
        LightWrap.install((level, generator) -> {
            WrapTile tile = PlanetWrap.tileOf(generator);
            return tile == null ? null : new PlanetLightWrap(tile);
        });
    }

    @Override
    public int chunkX(int x) {
        return tile.chunkX(x);
    }

    @Override
    public int chunkZ(int z) {
        return tile.chunkZ(z);
    }

    @Override
    public int sizeX() {
        return tile.chunksX();
    }

    @Override
    public int sizeZ() {
        return tile.chunksZ();
    }
}
