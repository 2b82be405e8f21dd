package com.melnevex.core.client.dev.probe.scenario;

import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.util.ArrayDeque;
import java.util.OptionalLong;

import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * GPU time of the terrain passes, by timer queries around the opaque terrain (sky drawn to opaque
 * blocks drawn) and the translucent terrain (opaque features drawn to translucent blocks drawn).
 * Results come back frames later; a query still without a value after {@link #MAX_WAIT_FRAMES}
 * frames is dropped and counted as {@link #missing}. Samples are nanoseconds, taken only while
 * recording is on; queries are only issued while enabled.
 */
public final class TerrainGpuTimer {
    private TerrainGpuTimer() {
    }

    /** GPU nanoseconds of the opaque terrain per frame. */
    public static final ScenarioKit.Samples OPAQUE = new ScenarioKit.Samples();

    /** GPU nanoseconds of the translucent terrain per frame. */
    public static final ScenarioKit.Samples TRANSLUCENT = new ScenarioKit.Samples();

    /** Frames a query may wait for its value. */
    private static final int MAX_WAIT_FRAMES = 8;

    /**
     * counted records whether recording was on when the query ended. frame is the frame it was
     * issued in.
     */
    private record Pending(GpuQuery query, ScenarioKit.Samples into, boolean counted, long frame) {
    }

    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();

    private static boolean installed;
    private static boolean enabled;
    private static boolean recording;
    private static int missing;
    private static long frame;
    private static @Nullable CommandEncoder encoder;
    private static ScenarioKit.@Nullable Samples open;

    /** Registers the listeners; later calls do nothing. */
    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        // Each begin pairs with the next end. Because begin refuses while a query is open, the
        // opaque and translucent passes never nest.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterSky.class, event -> begin(OPAQUE));
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterOpaqueBlocks.class, event -> end());
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterOpaqueFeatures.class, event -> begin(TRANSLUCENT));
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, event -> end());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> poll());
    }

    /** Arms or disarms the queries; disarming drops every query still out. */
    public static void enable(boolean on) {
        enabled = on;
        if (!on) {
            // Queries still out are closed here and never counted, missing or not.
            open = null;
            while (!PENDING.isEmpty()) {
                PENDING.poll().query().close();
            }
        }
    }

    /** Turns recording on or off; turning it on clears the previous samples and the missing count. */
    public static void record(boolean on) {
        if (on) {
            OPAQUE.clear();
            TRANSLUCENT.clear();
            missing = 0;
        }
        recording = on;
    }

    /** Recorded queries that never returned a value. */
    public static int missing() {
        return missing;
    }

    private static void begin(ScenarioKit.Samples into) {
        // A pass whose end was never seen leaves its query open; a new one waits for it to close.
        if (!enabled || open != null) {
            return;
        }
        CommandEncoder commands = encoder;
        if (commands == null) {
            // One command encoder is created on first use and reused afterwards.
            commands = encoder = RenderSystem.getDevice().createCommandEncoder();
        }
        commands.timerQueryBegin();
        open = into;
    }

    private static void end() {
        ScenarioKit.Samples into = open;
        // An end with no matching begin does nothing.
        if (into == null || encoder == null) {
            return;
        }
        open = null;
        // Whether it counts is fixed here, so turning recording on or off later does not change
        // this query.
        PENDING.add(new Pending(encoder.timerQueryEnd(), into, recording, frame));
    }

    /** Collects the queries whose values arrived, and drops those that waited too long. */
    private static void poll() {
        // A query issued in frame f is dropped at the first poll where frame reaches f+9, so it
        // gets eight polls to deliver.
        frame++;
        // The count is taken first, so queries put back on the queue are not read twice in one
        // poll. Order is kept.
        int count = PENDING.size();
        for (int i = 0; i < count; i++) {
            Pending pending = PENDING.poll();
            OptionalLong value = pending.query().getValue();
            if (value.isPresent()) {
                if (pending.counted()) {
                    pending.into().add(value.getAsLong());
                }
                // Closed once read, whether it was counted or not.
                pending.query().close();
            } else if (frame - pending.frame() > MAX_WAIT_FRAMES) {
                if (pending.counted()) {
                    missing++;
                }
                pending.query().close();
            } else {
                // Not yet delivered and not yet too old: back to the tail.
                PENDING.add(pending);
            }
        }
    }
}
