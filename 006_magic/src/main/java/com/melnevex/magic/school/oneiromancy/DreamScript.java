package com.melnevex.magic.school.oneiromancy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * What a dreamer sees: the day's nouns and happenings set into stock scenes, as a list of lines.
 */
public final class DreamScript {

    /**
     * Holds only builders of lines.
     */
    private DreamScript() {}

    /** One line of a dream and the kind it is shown as */
    public record Line(Component text, int kind) {}

    // Line kinds
    public static final int CALM = 0, LUCID = 1, NIGHTMARE = 2;
    /**
     * Line kinds tell the screen how to show each line; they are plain ints, so new kinds must not
     * reuse these values.
     */
    public static final int WHISPER = 3;
    /** The First Dream. */
    public static final int FIRST = 4;
    /**
     * WHISPER and MET are declared here but not produced by build.
     */
    public static final int GATE = 5, MET = 6, WARD = 7, LOOM = 8;

    /**
     * Builds a night's lines: the first dream if it is one, the scenes for the night's kind,
     * then any held-off, gate, warded and loom lines.
     */
    public static List<Line> build(List<String> nouns, List<String> happenings, boolean firstEver, DreamRules.Kind kind, boolean killedSometimes, boolean tamedSometimes, boolean warded, boolean loom, @Nullable Component gate, RandomSource random) {
        // Line order matters: insertions below use fixed indexes into this list.
        List<Line> out = new ArrayList<>();
        // With no nouns, both scene nouns fall back to FIRST_NOUN; with one noun, it is used
        // twice.
        String a = nouns.isEmpty() ? FIRST_NOUN : nouns.getFirst();
        String b = nouns.size() > 1 ? nouns.get(1) : a;
        String h = happenings.isEmpty() ? null : happenings.getFirst();
        // A missing happening falls back to FIRST_HAPPENING only for the first dream.
        if (firstEver) out.add(new Line(first(a, h == null ? FIRST_HAPPENING : h), FIRST));
        switch (kind) {
            case LUCID -> {
                out.add(new Line(say("lucid.1", noun(a)), LUCID));
                if (killedSometimes) out.add(new Line(say("lucid.faced"), LUCID));
                if (h != null) out.add(new Line(happeningScene(h), LUCID));
                out.add(new Line(say("lucid.2", noun(b)), LUCID));
            }
            case CALM -> {
                // On the first dream the first-dream line stands in for the opening scene.
                if (!firstEver) out.add(new Line(scene(a, random), CALM));
                if (h != null) out.add(new Line(happeningScene(h), CALM));
                out.add(new Line(scene(b, random), CALM));
            }
            case NIGHTMARE -> {
                out.add(new Line(say("nightmare.1"), NIGHTMARE));
                out.add(new Line(say("nightmare.2"), NIGHTMARE));
                out.add(new Line(say("nightmare.3", noun(a)), NIGHTMARE));
                out.add(new Line(say("nightmare.4"), NIGHTMARE));
            }
        }
        // Inserting at index 1 needs at least one line already; every kind adds at least one, so
        // this holds.
        if (tamedSometimes) out.add(1, new Line(say("held_off"), CALM));
        // the gate goes second, or first when nothing came before it
        if (gate != null) out.add(Math.min(out.size(), 1), new Line(say("gate", gate), GATE));
        if (warded) out.add(new Line(say("warded"), WARD));
        if (loom) out.add(new Line(say("loom"), LOOM));
        return out;
    }

    /** Fallbacks for the first dream when the day gave no noun or happening */
    public static final String FIRST_NOUN = "birch", FIRST_HAPPENING = "falling";

    public static MutableComponent first(String noun, String happening) { return say("first", noun(noun), happening(happening)); }

    /**
     * Picks scene 1 to SCENES inclusive.
     */
    static MutableComponent scene(String noun, RandomSource r) { return say("scene." + (1 + r.nextInt(SCENES)), noun(noun)); }

    /**
     * Unknown happening ids just produce a missing translation key.
     */
    static MutableComponent happeningScene(String happening) { return say("happening." + happening + ".scene"); }

    /** A dream noun by id */
    public static MutableComponent noun(String id) { return say("noun." + id); }
    public static MutableComponent happening(String id) { return say("happening." + id); }

    /** A translated dream line */
    public static MutableComponent say(String key, Object... args) { return Component.translatable("dream.melnevex_magic." + key, args); }

    /**
     * Must match the number of scene translation keys, scene.1 to scene.6.
     */
    public static final int SCENES = 6;
}
