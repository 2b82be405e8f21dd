package com.melnevex.portals.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import com.melnevex.portals.dim.planet.PlanetMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A planet map as a texture the screens can draw: the map's colours (one pixel per map pixel,
 * opaque) in an image named {@code melnevex_portals:planet_map/<name>}. Showing a new map replaces
 * the old one; {@link #close()} gives the image back.
 */
final class PlanetMapTexture implements AutoCloseable {

    private final Identifier id;
    private @Nullable NativeImage image;

    PlanetMapTexture(String name) {
        this.id = Identifier.fromNamespaceAndPath("melnevex_portals", "planet_map/" + name);
    }

    /** Draws {@code map} into the texture, replacing what it showed. */
    void show(PlanetMap map) {
        int[] colors = map.colors();
        NativeImage next = new NativeImage(map.width, map.height, false);
        for (int j = 0; j < map.height; j++) {
            for (int i = 0; i < map.width; i++) {
                // Map colours are packed row by row, and the top byte is forced to 0xFF so every
                // pixel is opaque. With width 4, pixel (1, 2) is colours[9].
                next.setPixel(i, j, 0xFF000000 | colors[j * map.width + i]);
            }
        }
        // The new image is built first, so a failure while filling it leaves the old one showing.
        // The old texture is released before the new one is registered under the same id.
        close();
        this.image = next;
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, next));
    }

    /** Whether a map has been shown and not yet closed. */
    boolean ready() {
        return image != null;
    }

    Identifier id() {
        return id;
    }

    @Override
    public void close() {
        NativeImage shown = image;
        // The field is cleared before releasing, so a second close finds null and does nothing.
        image = null;
        if (shown != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            shown.close();
        }
    }
}
