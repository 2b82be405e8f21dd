package com.melnevex.core.client.dev.probe.scenario;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * CPU timing brackets around the render-frame and client-tick events, using
 * highest- and lowest-priority listeners. Samples are only taken while
 * recording is on.
 */
public final class FrameCpuBracket {
    private FrameCpuBracket() {
    }

    /** Nanoseconds from the highest- to the lowest-priority {@code RenderFrameEvent.Pre} listener. */
    public static final ScenarioKit.Samples FRAME = new ScenarioKit.Samples();

    /** Nanoseconds from the highest- to the lowest-priority {@code ClientTickEvent.Post} listener. */
    public static final ScenarioKit.Samples TICK = new ScenarioKit.Samples();

    /** Nanoseconds between consecutive frame starts. */
    public static final ScenarioKit.Samples INTERVAL = new ScenarioKit.Samples();

    private static boolean installed;
    private static boolean recording;
    private static long frameStart;
    private static long tickStart;
    private static long lastFrame;

    /** Registers the listeners; later calls do nothing. */
    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        // The highest-priority listener stamps the frame start, so the lowest-priority one
        // measures everything other listeners did in between.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderFrameEvent.Pre.class, event -> {
            long now = System.nanoTime();
            // Zero marks no previous frame since recording started, so the first frame yields no
            // interval instead of one spanning the idle time.
            if (recording && lastFrame != 0L) {
                INTERVAL.add(now - lastFrame);
            }
            lastFrame = now;
            frameStart = now;
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderFrameEvent.Pre.class, event -> {
            if (recording && frameStart != 0L) {
                FRAME.add(System.nanoTime() - frameStart);
            }
        });
        // Stamped even while not recording, so a tick already underway when recording starts still
        // has a valid start.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ClientTickEvent.Post.class, event -> tickStart = System.nanoTime());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientTickEvent.Post.class, event -> {
            if (recording && tickStart != 0L) {
                TICK.add(System.nanoTime() - tickStart);
            }
        });
    }

    /** Turns recording on or off; turning it on clears the previous samples. */
    public static void record(boolean on) {
        if (on) {
            FRAME.clear();
            TICK.clear();
            INTERVAL.clear();
            // Cleared so the first interval after a restart does not span the time recording was
            // off.
            lastFrame = 0L;
        }
        recording = on;
    }
}
