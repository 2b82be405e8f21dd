package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The dream itself: while the player sleeps, a state eyebrow and the latest dream line are drawn
 * over the sleep screen. The line fades in, holds, and fades out.
 */
public final class DreamOverlay {
    /**
     * Fade-in, hold and fade-out durations for a dream line, in seconds.
     */
    private static final float IN = 1.2F;
    private static final float STAY = 10F;
    private static final float OUT = 3F;

    private static @Nullable Component line;
    private static int kind;
    private static int state;
    private static long shownAt;
    private static boolean dreaming;

    private DreamOverlay() {}

    /**
     * A new cue replaces the current line and restarts its fade from zero.
     */
    static void cue(OneiroNetwork.DreamCue cue) {
        line = cue.text();
        kind = cue.kind();
        state = cue.state();
        shownAt = System.nanoTime();
        dreaming = true;
        sound(kind);
    }

    /**
     * Ending the dream clears the line so a later sleep does not show stale words.
     */
    static void end(OneiroNetwork.DreamEnd end) {
        dreaming = false;
        line = null;
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Nothing is drawn with the HUD hidden or while not sleeping; neither ends the dream.
        if (player == null || !dreaming || !player.isSleeping() || minecraft.gui.hud.isHidden()) {
            return;
        }

        // Tie the layer to the same ramp vanilla uses for the sleep screen, so the ~100-tick
        // transition doubles as the panel's fade.
        int timer = player.getSleepTimer();
        // Sleep timer 50 gives 0.5; from 100 on the layer stays fully opaque.
        float amount = Math.clamp(timer <= 100 ? timer / 100F : 1F, 0F, 1F);
        if (amount <= 0F) {
            return;
        }

        Font font = minecraft.font;
        int cx = g.guiWidth() / 2;
        int top = (int) (g.guiHeight() * 0.30F) + 22;

        // The eyebrow names the dream state even before any words arrive.
        int accent = state == 2 ? 0xFF7B5EA7 : state == 1 ? 0xFFE6DAFF : School.ONEIROMANCY.accent();
        String word = Component.translatable("dream.melnevex_magic.state."
                + (state == 2 ? "nightmare" : state == 1 ? "lucid" : "dreaming")).getString()
                .toUpperCase(Locale.ROOT);
        g.nextStratum();
        Ui.eyebrow(g, font, word, cx - Ui.eyebrowWidth(font, word) / 2, top, Ui.alpha(accent, 0.80F * amount));

        if (line == null) {
            return;
        }
        // Wall-clock time since the cue, so the fade does not depend on the game tick rate or
        // pausing.
        float age = (System.nanoTime() - shownAt) / 1_000_000_000F;
        // With IN 1.2, STAY 10 and OUT 3, a line is fully shown from 1.2 s to 11.2 s and gone by
        // 14.2 s.
        float a = age < IN ? age / IN : age < IN + STAY ? 1F : 1F - (age - IN - STAY) / OUT;
        a = Math.clamp(a, 0F, 1F) * amount;
        // Skips near-invisible text instead of drawing at an alpha too low to see.
        if (a <= 0.02F) {
            return;
        }

        // Kinds 3 and 2 have their own tints; everything else follows the state accent.
        int color = kind == 3 ? 0xFFF1E6D0 : kind == 2 ? 0xFF7B5EA7 : accent;
        // Wraps at 60% of the screen width, but never narrower than 120 pixels on small windows.
        List<FormattedCharSequence> rows = font.split(line, Math.max(120, (int) (g.guiWidth() * 0.6F)));
        int y = top + 14;
        for (FormattedCharSequence row : rows) {
            g.centeredText(font, row, cx, y, Ui.alpha(color, a));
            y += font.lineHeight + 2;
        }
    }

    private static void sound(int kind) {
        switch (kind) {
            case 2 -> play(SoundEvents.WARDEN_HEARTBEAT, 0.8F, 0.35F);
            case 3, 6 -> play(SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 0.35F);
            case 1 -> play(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.35F);
            case 5 -> play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.35F);
            default -> play(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F + (float) Math.random() * 0.3F, 0.35F);
        }
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
