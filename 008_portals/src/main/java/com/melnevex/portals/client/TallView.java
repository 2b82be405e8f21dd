package com.melnevex.portals.client;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * How the client views a tall world. A tall world is thousands of blocks high, so the view keeps
 * only the sections within {@link #verticalReach} of the camera (a fog pack hides where it ends),
 * skips sections that are all air, and does not mesh the sealed water far down under the sea.
 * Each switch is a system property, on unless set to {@code false}; the probes flip the mutable
 * ones to compare. The counters tell the probes how much section compiling a place costs.
 */
public final class TallView {

    /** Keep only the sections near the camera's height. */
    public static volatile boolean verticalView = flag("melnevex.tall.verticalView");
    /** Mesh water far under the sea surface too (off: only the top of the sea is meshed). */
    public static volatile boolean deepWater = flag("melnevex.tall.deepWater");
    /** Skip sections holding only air. */
    public static volatile boolean skipEmpty = flag("melnevex.tall.skipEmpty");
    /** Skip sections of sealed water under the sea's top sections. */
    public static volatile boolean waterSkip = flag("melnevex.tall.waterSkip");
    /** Whether the fog pack that hides the vertical cut is offered. */
    public static final boolean FOG = flag("melnevex.tall.fog");

    /** Sections compiled, and the time they took. */
    public static final LongAdder COMPILES = new LongAdder();
    /**
     * LongAdder lets several threads add at once without contending on one value.
     */
    public static final LongAdder COMPILE_NANOS = new LongAdder();
    /** Sections of sealed water left unmeshed. */
    public static final LongAdder WATER_SKIPPED = new LongAdder();

    /** Sections above and below the camera kept when the vertical view is off: a whole tall world. */
    static final int ALL_SECTIONS = 256;
    /** The fewest sections above and below the camera the vertical view keeps. */
    static final int MIN_REACH = 4;

    private TallView() {}

    /** A switch read from a system property: on unless the property is {@code false}. */
    public static boolean flag(String property) {
        // An unset property counts as "true". Only "false", in any case and with surrounding
        // spaces, turns a switch off. An empty value leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty(property, "true").trim());
    }

    /**
     * Sections kept above and below the camera at render distance {@code renderDistance}: as many
     * as the view reaches sideways (so the view is a box as tall as it is wide), at least
     * {@link #MIN_REACH}; the whole world with the vertical view off.
     */
    public static int verticalReach(int renderDistance) {
        // Render distance 12 keeps 12 sections each way, and render distance 2 keeps MIN_REACH
        // (4). With the vertical view off, all 256 are kept.
        return verticalView ? Math.max(MIN_REACH, renderDistance) : ALL_SECTIONS;
    }

    /** Offers the built-in fog pack of tall worlds. */
    static void addPacks(AddPackFindersEvent event) {
        // FOG is read once when the class loads, so setting the property later has no effect.
        if (!FOG) {
            return;
        }
        // The pack is always active and placed at the top, above other resource packs.
        event.addPackFinders(
                Identifier.fromNamespaceAndPath("melnevex_portals", "resourcepacks/tall_fog"),
                PackType.CLIENT_RESOURCES,
                Component.translatableWithFallback("pack.melnevex_portals.tall_fog", "Tall world fog"),
                PackSource.BUILT_IN, true, Pack.Position.TOP);
    }
}
