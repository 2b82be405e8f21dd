package com.melnevex.core.client.condition;

import com.melnevex.core.client.ui.Ui;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Optional per-school presentation for the condition tooltip.
 *
 * <p>A {@link Source} installed by another mod may supply a school's
 * player-facing name and pip; without one this class falls back to the
 * school's translation or id and a flat accent pip.
 */
public final class SchoolPips {

    private SchoolPips() {
    }

    /** One school's item and tooltip presentation. */
    public interface Pip {

        Component name();

        /** Draws the tooltip item or pip at {@code x,y}. */
        void draw(GuiGraphicsExtractor g, int x, int y, int size, float alpha);
    }

    /** Resolves a school id to a pip, empty when unavailable. */
    @FunctionalInterface
    public interface Source {

        Optional<Pip> pip(Identifier school);
    }

    /**
     * Starts as a resolver that always returns empty, so get never sees null before set is called.
     */
    private static volatile Source source = school -> Optional.empty();

    /** Installs the pip resolver. */
    public static void set(Source pips) {
        source = pips;
    }

    /** The school pip, empty when none is supplied or the source fails. */
    public static Optional<Pip> get(Identifier school) {
        // A failing source degrades to the fallback instead of breaking the tooltip.
        try {
            return source.pip(school);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The pip's name when a source supplies one, then the school's
     * translation, then a name derived from the school id.
     */
    public static Component name(Identifier school) {
        Optional<Pip> pip = get(school);
        // A supplied pip name overrides any translation.
        if (pip.isPresent())
            return pip.get().name();
        String key = school.toLanguageKey("school");
        if (Language.getInstance().has(key))
            return Component.translatable(key);
        String path = school.getPath().replace('_', ' ');
        // The id path is turned into a name by capitalising the first letter, e.g. "frost_magic"
        // becomes "Frost magic"; an empty path shows "?".
        return Component.literal(path.isEmpty() ? "?"
                : path.substring(0, 1).toUpperCase(Locale.ROOT)
                        + path.substring(1));
    }

    /** Draws the school item, or the condition's flat accent when unavailable. */
    static void draw(GuiGraphicsExtractor g, Identifier school, int x, int y,
            int size, int accent, float alpha) {
        Optional<Pip> pip = get(school);
        if (pip.isPresent()) {
            pip.get().draw(g, x, y, size, alpha);
            return;
        }
        int d = size;
        // A dark chamfered frame with the accent filled one pixel inside it.
        Ui.chamfer(g, x, y, d, d, 1, Ui.alpha(0xFF0E0C0A, alpha));
        g.fill(x + 1, y + 1, x + d - 1, y + d - 1, Ui.alpha(accent, alpha));
    }
}
