package com.melnevex.core.client.dev;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Dev-only screenshot exporter. When the game is started with the system
 * property {@code melnevex.capture} set, this walks the registered screens
 * inside a live world, saves each as a PNG to {@code captures/} in the game
 * directory, writes a report, and stops the game.
 *
 * Nothing here runs unless the property is set. A screen that throws while
 * being built is logged and listed as failed in the report instead of being
 * captured.
 */
public final class ScreenCapture {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once at class load; setting the property later has no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("melnevex.capture");

    /** Ticks to wait for the fresh world to finish loading before the first shot. */
    private static final int WARMUP_TICKS = 60;

    /** Ticks to wait for a container's item sync to reach the client. */
    private static final int SETTLE_TICKS = 40;

    /**
     * A null screen marks a chat shot; whole marks a shot that gets no panel rectangle file.
     */
    private record Shot(String name, Function<Player, Screen> screen,
                        List<Supplier<Component>> chat, boolean whole) {}

    private static final List<Shot> SHOTS = new ArrayList<>();

    private static final List<String> FAILED = new ArrayList<>();
    private static final List<String> TOO_BIG = new ArrayList<>();

    /** Position in SHOTS of the shot on screen, and ticks left before it is saved. */
    private static int index = -1;
    /**
     * The first countdown covers world warmup; after each screen opens it is reset to
     * SETTLE_TICKS.
     */
    private static int wait = WARMUP_TICKS;
    private static boolean prepared;
    private static int waitingTicks;
    private static boolean skippedBackup;
    private static boolean skippedOnboarding;

    public static void register(String name, Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), false));
    }

    public static void registerWhole(String name,
                                     Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), true));
    }

    /** A screenshot of the corner chat, opened from an empty screen stack. */
    public static void registerChat(String name, List<Supplier<Component>> lines) {
        SHOTS.add(new Shot(name, null, lines, false));
    }

    public static void init() {
        if (!ENABLED) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(ScreenCapture::tick);
    }

    /**
     * Holds the capture on the screen it is at for {@code ticks} more ticks; a probe driving the
     * game renews the hold each tick and drops it to 1 when it is done.
     */
    public static void hold(int ticks) {
        wait = Math.max(1, ticks);
    }

    private static void prepare() {
        prepared = true;
        // A comma list of name prefixes; blank entries are dropped, and an empty or unset value
        // keeps every shot.
        String only = System.getProperty("melnevex.capture.only", "").trim();
        if (!only.isEmpty()) {
            List<String> prefixes = Arrays.stream(only.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
            // Filtering waits for the first tick in a world, so shots registered any time before
            // then are still subject to it.
            SHOTS.removeIf(shot -> prefixes.stream()
                .noneMatch(shot.name()::startsWith));
        }
        LOGGER.info("Hard Hoof screen capture is on: {} screen(s) queued", SHOTS.size());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Before a world exists, each tick clears at most one known startup screen and then waits.
        if (mc.player == null || mc.level == null) {
            // Dismiss the screens a fresh profile puts in front of the world,
            // each at most once.
            if (!skippedOnboarding && mc.gui.screen() instanceof AccessibilityOnboardingScreen onboarding) {
                skippedOnboarding = true;
                onboarding.onClose();
                return;
            }
            if (!skippedBackup && mc.gui.screen() instanceof BackupConfirmScreen confirm) {
                MutableComponent skip = Component.translatable("selectWorld.backupJoinSkipButton");
                for (GuiEventListener child : confirm.children()) {
                    if (child instanceof Button b && b.getMessage().equals(skip)) {
                        skippedBackup = true;
                        // The skip button is found by its translated label, so a changed label
                        // leaves this screen unhandled and the capture waits.
                        b.onPress(new MouseButtonInfo(0, 0));
                        return;
                    }
                }
            }
            // Still waiting for a world to be opened.
            waitingTicks++;
            // At 20 ticks a second this warns about every 10 seconds.
            if (waitingTicks % 200 == 0) {
                LOGGER.warn("Screen capture is still waiting for a world; the screen is {}",
                    mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName());
            }
            return;
        }
        if (!prepared) {
            prepare();
        }
        if (--wait > 0) {
            return;
        }

        // The current screen has been up long enough to be synced; save it.
        if (index >= 0 && FAILED.stream().noneMatch(f -> f.startsWith(SHOTS.get(index).name() + ": "))) {
            save(mc, SHOTS.get(index).name());
        }

        // Index starts at -1, so the first pass only opens shot 0 and saves nothing.
        index++;
        // After the last shot is saved the report is written and the game stops; with an empty
        // list this happens right after warmup.
        if (index >= SHOTS.size()) {
            report(mc);
            mc.stop();
            return;
        }
        // Put the tutorial away and clear its toasts before opening the next screen.
        mc.getTutorial().setStep(TutorialSteps.NONE);
        mc.gui.toastManager().clear();
        Shot shot = SHOTS.get(index);
        ChatComponent chat = mc.gui.hud.getChat();
        // Chat is cleared for every shot so earlier lines never show in a chat shot.
        chat.clearMessages(false);
        if (shot.screen() == null) {
            mc.gui.setScreen(null);
            shot.chat().forEach(line -> chat.addClientSystemMessage(line.get()));
        } else {
            try {
                mc.gui.setScreen(shot.screen().apply(mc.player));
            } catch (RuntimeException e) {
                LOGGER.error("Capture failed: {}", shot.name(), e);
                // The shot is still counted in SHOTS, so the report's captured count subtracts
                // failures.
                FAILED.add(shot.name() + ": " + e);
                mc.gui.setScreen(null);
            }
        }
        // A screen opens with the cursor where the last one closed it, which is
        // often dropped on an inventory slot. Its tooltip then shades the shot.
        // Push the cursor into the corner, away from every screen's content.
        mc.mouseHandler.onMove(mc.getWindow().handle(), 2, 2, 0, 0);
        // Each screen gets SETTLE_TICKS before save runs at the top of a later tick.
        wait = SETTLE_TICKS;
    }

    private static void report(Minecraft mc) {
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("report.txt");
        StringBuilder out = new StringBuilder();
        // Failures are subtracted; shots listed as too big still count as captured.
        out.append(SHOTS.size() - FAILED.size()).append(" of ").append(SHOTS.size())
            .append(" screens captured\n");
        FAILED.forEach(f -> out.append("FAILED ").append(f).append('\n'));
        TOO_BIG.forEach(f -> out.append("DOES NOT FIT ").append(f).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            LOGGER.error("Could not write the capture report", e);
        }
        LOGGER.info("Hard Hoof screen capture finished: {} of {} captured, {} failed",
            SHOTS.size() - FAILED.size(), SHOTS.size(), FAILED.size());
    }

    private static void save(Minecraft mc, String name) {
        // Keep toasts out of the screenshot.
        mc.gui.toastManager().clear();
        Path dir = mc.gameDirectory.toPath().resolve("captures");
        // Where the container sits in the screenshot, as pixels. The screenshot
        // is the GUI scaled by the GUI scale, so the panel's edges have to be
        // too. Written beside the shot; whole-screen shots get none.
        double scale = mc.getWindow().getGuiScale();
        String rect = "";
        if (index >= 0 && SHOTS.get(index).whole()) {
            rect = "";
        } else if (mc.gui.screen() instanceof AbstractContainerScreen<?> s) {
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            // A panel that overflows is still captured and given a rectangle, but listed in the
            // report.
            if (s.getImageWidth() > sw || s.getImageHeight() > sh) {
                // A panel larger than the window is cut off at its edges.
                TOO_BIG.add(String.format(Locale.ROOT,
                    "%s: %dx%d panel, %dx%d window at GUI scale %d",
                    name, s.getImageWidth(), s.getImageHeight(), sw, sh, (int) scale));
            }
            rect = String.format(Locale.ROOT,
                "{\"x\": %d, \"y\": %d, \"w\": %d, \"h\": %d}",
                Math.round(s.getLeftPos() * scale), Math.round(s.getTopPos() * scale),
                Math.round(s.getImageWidth() * scale), Math.round(s.getImageHeight() * scale));
        } else if (mc.gui.screen() == null && index >= 0
                && !SHOTS.get(index).chat().isEmpty()) {
            // The chat lines, bottom-anchored above the hotbar: ChatComponent sits
            // 40 GUI pixels up and fills upward, each line 9 pixels deep.
            int lines = SHOTS.get(index).chat().size();
            int guiHeight = mc.getWindow().getGuiScaledHeight();
            // With 5 lines in a 240-high GUI, top is 240 - 40 - 45 - 2 = 153; the height adds 4
            // for padding.
            int top = guiHeight - 40 - lines * 9 - 2;
            rect = String.format(Locale.ROOT,
                "{\"x\": 0, \"y\": %d, \"w\": %d, \"h\": %d}",
                Math.round(top * scale),
                Math.round(330.0 * scale),
                Math.round((lines * 9 + 4) * scale));
        }
        // Copied to an effectively final local so the screenshot callback can capture it.
        String panel = rect;
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // The image is closed after writing even when saving fails.
            try (image) {
                Files.createDirectories(dir);
                image.writeToFile(dir.resolve(name + ".png"));
                // No JSON file is written when no rectangle applies, such as whole shots or
                // non-container screens.
                if (!panel.isEmpty()) {
                    Files.writeString(dir.resolve(name + ".json"), panel);
                }
                LOGGER.info("Captured {}", name);
            } catch (IOException e) {
                LOGGER.error("Could not save capture {}", name, e);
            }
        });
    }

    private ScreenCapture() {}
}
