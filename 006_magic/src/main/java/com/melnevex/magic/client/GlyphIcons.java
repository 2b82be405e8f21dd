package com.melnevex.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.MelneVexMagic;
import com.melnevex.magic.glyph.Glyph;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Glyph icons from a per-namespace atlas at {@code textures/gui/glyph_icons.png}, laid out by
 * {@code textures/gui/glyph_icons.json}. A key absent from its sheet draws the {@link #MISSING} cell.
 *
 * <p>Each sheet is read lazily, once per namespace, and cleared on resource reload. A sheet that
 * fails to read is logged and draws no icons.
 */
public final class GlyphIcons {

    /**
     * cell is the square size of one icon in pixels, and columns is how many icons make up one row
     * of the atlas. width and height give the size of the whole texture.
     */
    private record Sheet(Identifier texture, int width, int height, int cell, int columns, Map<String, Integer> cells) {

        void draw(GuiGraphicsExtractor g, int index, float cx, float cy, float size, int argb) {
            Ui.cellScaled(g, texture, width, height, cell, columns, index, cx, cy, size, argb);
        }
    }

    /** One sheet per namespace, filled lazily; cleared on resource reload. */
    private static final Map<String, Optional<Sheet>> SHEETS = new ConcurrentHashMap<>();

    public static final Identifier MISSING = Identifier.fromNamespaceAndPath("melnevex_magic", "missing");
    public static final Identifier TUFT = Identifier.fromNamespaceAndPath("melnevex_magic", "tuft");

    /** Draw the glyph's icon centred at ({@code cx}, {@code cy}). */
    public static void draw(GuiGraphicsExtractor g, Glyph glyph, float cx, float cy, float size, int argb) {
        draw(g, glyph.icon(), cx, cy, size, argb);
    }

    /**
     * Draw a key's cell. An absent key draws the {@link #MISSING} cell; if even that cannot draw,
     * a tinted box outline is drawn instead.
     */
    public static void draw(GuiGraphicsExtractor g, Identifier key, float cx, float cy, float size, int argb) {
        Optional<Sheet> own = sheet(key.getNamespace());
        // A missing sheet and a key absent from its sheet both fall through to the MISSING cell.
        Integer cell = own.map(sh -> sh.cells().get(key.getPath())).orElse(null);
        if (cell != null) {
            own.get().draw(g, cell, cx, cy, size, argb);
            return;
        }

        Optional<Sheet> magic = sheet(MISSING.getNamespace());
        Integer blank = magic.map(sh -> sh.cells().get(MISSING.getPath())).orElse(null);
        if (blank != null) {
            magic.get().draw(g, blank, cx, cy, size, argb);
            return;
        }
        // The fallback is a square outline two thirds of size, centred on the point and at least
        // two pixels wide. For example, a size of 16 gives an 11-pixel box starting five pixels up
        // and left of the centre.
        int x0 = Math.round(cx - size / 3), y0 = Math.round(cy - size / 3);
        int s = Math.max(2, Math.round(size * 2 / 3));
        // Four one-pixel strips make the top, bottom, left and right edges.
        g.fill(x0, y0, x0 + s, y0 + 1, argb);
        g.fill(x0, y0 + s - 1, x0 + s, y0 + s, argb);
        g.fill(x0, y0, x0 + 1, y0 + s, argb);
        g.fill(x0 + s - 1, y0, x0 + s, y0 + s, argb);
    }

    /** Whether the key has a cell on its namespace's sheet. */
    public static boolean has(Identifier key) {
        return sheet(key.getNamespace()).map(sh -> sh.cells().containsKey(key.getPath())).orElse(false);
    }

    /** Clears the cached sheets on resource reload; they are read again on the next draw. */
    public static PreparableReloadListener reloadListener() {
        // Clearing here makes the next draw read each sheet again from the reloaded resources.
        return (ResourceManagerReloadListener) manager -> SHEETS.clear();
    }

    private static Optional<Sheet> sheet(String namespace) {
        // An empty result is cached too, so a namespace that has no sheet or a broken sheet is
        // read once and not on every frame.
        return SHEETS.computeIfAbsent(namespace, GlyphIcons::load);
    }

    private static Optional<Sheet> load(String namespace) {
        Identifier index = Identifier.fromNamespaceAndPath(namespace, "textures/gui/glyph_icons.json");
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(index);
            // A namespace without an index is quietly empty; only a broken index gets logged.
            if (resource.isEmpty()) return Optional.empty();

            try (Reader in = resource.get().openAsReader()) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                Map<String, Integer> cells = new HashMap<>();
                // Any missing field or non-integer value throws and is caught below, so the whole
                // sheet is lost, not only the bad entry.
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("cells").entrySet()) {
                    cells.put(entry.getKey(), entry.getValue().getAsInt());
                }
                return Optional.of(new Sheet(
                        Identifier.fromNamespaceAndPath(namespace, "textures/gui/glyph_icons.png"),
                        json.get("width").getAsInt(), json.get("height").getAsInt(),
                        json.get("cell").getAsInt(), json.get("columns").getAsInt(),
                        Map.copyOf(cells)));
            }
        } catch (Exception e) {
            MelneVexMagic.LOGGER.warn("Glyph icon index {} could not be read; its glyphs draw as blank runes", index, e);
            return Optional.empty();
        }
    }

    private GlyphIcons() {}
}
