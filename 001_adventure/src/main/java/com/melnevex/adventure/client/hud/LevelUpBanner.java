package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The banner across the top of the screen when the adventure level goes up: "Level N" and the
 * points it brings, sliding in and fading out after a few seconds.
 */
public final class LevelUpBanner {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "level_up_banner");
    /** How long the banner shows, in client ticks. */
    static final int SHOW = 100;
    private static final int GOLD = 0xFFFFB319;

    /** The level last seen on the local player; -1 before the first tick in a world. */
    private static int lastLevel = -1;
    /** The level the banner shows. */
    private static int shown;
    /** Ticks left of the banner; 0 when hidden. */
    private static int left;

    public static void register(RegisterGuiLayersEvent event) {
        // Drawn above the boss bars.
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, ID, LevelUpBanner::draw);
    }

    /** Watches the local player's level; a rise shows the banner. */
    public static void tick(ClientTickEvent.Post event) {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            // Leaving the world forgets the level, so joining at level 20 shows no banner.
            lastLevel = -1;
            left = 0;
            return;
        }
        // A player without adventure data reads as level 0.
        int level = AdventureData.peek(player).map(AdventureProfile::level).orElse(0);
        // lastLevel < 0 means this is the first tick in the world, so the level loaded on join is
        // only recorded. A drop in level shows nothing. A jump of several levels shows one banner
        // with the newest level.
        if (lastLevel >= 0 && level > lastLevel) {
            show(level);
            player.playSound(SoundEvents.PLAYER_LEVELUP, 0.6F, 1.2F);
        }
        lastLevel = level;
        // This runs after show(), so a banner shown this tick is first drawn with left at 99.
        if (left > 0) left--;
    }

    /** Shows the banner for {@code level}. */
    static void show(int level) {
        shown = level;
        left = SHOW;
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (left <= 0 || mc.gui.hud.isHidden()) return;
        // Ticks since shown, smoothed by the partial tick. For example, left 60 with partial 0.5
        // gives age 40.5.
        float age = SHOW - left + delta.getGameTimeDeltaPartialTick(false);
        // Slides in over the first half second and fades over the last second.
        float in = ConditionConfig.reducedMotion() ? 1f : Ui.easeOutCubic(Math.min(1f, age / 10f));
        // Fades in over 4 ticks and out over the last 20. For example, left 10 gives alpha 0.5.
        float alpha = Math.min(1f, left / 20f) * Math.min(1f, age / 4f);
        // A nearly transparent banner is skipped.
        if (alpha <= 0.02f) return;

        Font font = mc.font;
        Component title = Component.translatable("hud.melnevex_adventure.level_up", shown);
        Component sub = Component.translatable("hud.melnevex_adventure.level_up.points");
        // 12 pixels of padding each side of the wider line.
        int w = Math.max(font.width(title), font.width(sub)) + 24;
        int x = (g.guiWidth() - w) / 2;
        // The top edge moves from y 8 to 28 as the slide goes from 0 to 1.
        int y = 28 - Math.round((1f - in) * 20);
        Ui.roundRect(g, x, y, w, 26, 5, Ui.alpha(0xE0080A10, alpha));
        g.fill(x + 4, y + 24, x + w - 4, y + 25, Ui.alpha(GOLD, alpha));
        g.text(font, title, (g.guiWidth() - font.width(title)) / 2, y + 4, Ui.alpha(GOLD, alpha), false);
        g.text(font, sub, (g.guiWidth() - font.width(sub)) / 2, y + 14, Ui.alpha(0xFFCDBFA5, alpha), false);
    }

    private LevelUpBanner() {
    }
}
