package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.HudZones;
import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Small stack of recent XP and status lines on the right, above the hotbar. Lines from the same
 * source merge while still fresh, and every line fades out after a few seconds.
 */
public final class XpFeed {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "xp_feed");
    /**
     * Times are in System.nanoTime units: 3.5 s visible life, and a 1.5 s window in which a repeat
     * from the same key merges.
     */
    private static final long LIFE = 3_500_000_000L, MERGE = 1_500_000_000L;

    private static final class Entry {
        final String key;
        int amount;
        Component text;
        int color;
        AdventureIcons.Rpg icon;
        final boolean xp;
        /**
         * Reset on every merge, so a line that keeps receiving gains stays alive and restarts its
         * fade.
         */
        long born;

        Entry(String key, int amount, Component text, int color, AdventureIcons.Rpg icon) {
            this(key, amount, text, color, icon, true);
        }

        Entry(String key, int amount, Component text, int color, AdventureIcons.Rpg icon, boolean xp) {
            this.key = key;
            this.amount = amount;
            this.text = text;
            this.color = color;
            this.icon = icon;
            this.xp = xp;
            born = System.nanoTime();
        }
    }

    /**
     * A status line. Non-negative amounts merge into a fresh line with the same key; for a negative
     * amount an already-live line with the same key is left alone and nothing new is added.
     */
    public static void line(String key, int amount, Component text, int color) {
        if (amount >= 0) {
            long now = System.nanoTime();
            for (var e : ENTRIES) {
                // Only a line younger than MERGE absorbs the amount; an older one with the same
                // key stays and a new line is stacked above it.
                if (e.key.equals(key) && now - e.born < MERGE) {
                    e.amount += amount;
                    e.text = text;
                    e.born = now;
                    return;
                }
            }
        } else if (ENTRIES.stream().anyMatch(e -> e.key.equals(key))) {
            return;
        }
        add(new Entry(key, amount, text, color, null, false));
    }

    /** Registers the feed as a GUI layer above the hotbar. */
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, ID, XpFeed::draw);
    }

    /**
     * Adds an XP gain; a plain gain from the same source within the merge window adds into the
     * live line instead of stacking a new one.
     */
    public static void xp(AdventureNetwork.XpGain gain) {
        var key = "xp:" + gain.source();
        long now = System.nanoTime();
        for (var e : ENTRIES) {
            // Level-tagged gains never merge, so each one keeps its own "level" suffix.
            if (e.key.equals(key) && gain.level() == 0 && now - e.born < MERGE) {
                e.amount += gain.amount();
                e.born = now;
                return;
            }
        }
        MutableComponent text = Component.translatable(gain.source());
        if (gain.level() > 0) {
            text = text.append(Component.translatable("hud.melnevex_adventure.xp.level", gain.level()));
        }
        // Elite tier picks the color: 2 is gold, 1 is violet, anything else green.
        int color = gain.elite() == 2 ? 0xFFFFB319 : gain.elite() == 1 ? 0xFFB78CFF : 0xFF8CF03C;
        add(new Entry(
                key,
                gain.amount(),
                text,
                color,
                gain.elite() > 0
                        ? com.melnevex.adventure.client.AdventureIcons.Rpg.ELITE
                        : null));
    }

    public static void skill(AdventureNetwork.SkillUp up) {
        // Clamped so an out-of-range skill index from the network maps to the first or last skill
        // instead of throwing.
        var skill = Skill.VALUES[Math.clamp(up.skill(), 0, Skill.COUNT - 1)];
        add(new Entry(
                "skill:" + skill.id() + ":" + up.level(),
                -1,
                Component.translatable("hud.melnevex_adventure.skill_up", Component.translatable(skill.langKey()), up.level()),
                skill.color(),
                com.melnevex.adventure.client.AdventureIcons.Rpg.skill(skill)));
    }

    private static void add(Entry e) {
        // Newest goes first so it draws at the bottom; the oldest beyond six are dropped.
        ENTRIES.addFirst(e);
        while (ENTRIES.size() > 6) ENTRIES.removeLast();
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() || ENTRIES.isEmpty()) return;

        long now = System.nanoTime();
        // Expiry happens only while drawing, so lines are kept while the HUD is hidden or nothing
        // is drawn.
        ENTRIES.removeIf(e -> now - e.born > LIFE);

        Font font = mc.font;
        int y = g.guiHeight() - 72; // bottom line sits just above the hotbar

        // the stack's right edge eases toward the free spot reported by HudZones
        int anchor = HudZones.leftOf(g.guiWidth() - 6, y - 14 * (ENTRIES.size() - 1), y + 12, 5, ID);
        float dt;
        // Gaps over 0.5 s, or the first frame, give dt 0 so the stack snaps instead of sliding
        // across the screen after a pause.
        if (lastFrame != 0 && now - lastFrame <= 500_000_000L) dt = (now - lastFrame) / 1_000_000_000f;
        else dt = 0f;
        lastFrame = now;
        // NaN marks "never placed"; reduced motion, a first frame or a long gap jump straight to
        // the anchor.
        shift = ConditionConfig.reducedMotion() || Float.isNaN(shift) || dt == 0f
                ? anchor
                : Ui.approach(shift, anchor, 10f, dt);
        int right = Math.round(shift);

        for (var e : ENTRIES) {
            float age = (now - e.born) / 1_000_000_000f;
            // Fades and slides in over the first 0.25 s.
            float in = Ui.easeOutCubic(Math.min(1f, age / 0.25f));
            // Fades out over the last 0.6 s of LIFE, e.g. from 2.9 s to 3.5 s of age.
            float out = Math.clamp((LIFE / 1_000_000_000f - age) / 0.6f, 0f, 1f);
            float alpha = in * out;
            // Skipped lines still keep their slot, because y only moves after drawing.
            if (alpha <= 0.02f) continue;

            Component line = e.amount >= 0
                    ? Component.literal("+" + e.amount + (e.xp ? " XP  " : " "))
                            .withColor(e.color)
                            .append(e.text.copy().withColor(0xFFCDBFA5))
                    : e.text.copy().withColor(e.color);

            // rounded chip with a colored accent bar, sliding in from the right
            int w = font.width(line) + (e.icon != null ? 12 : 0) + 8;
            // Starts 30 px to the right and eases to its place as `in` reaches 1.
            int x = right - w + Math.round((1f - in) * 30);
            Ui.roundRect(g, x, y, w, 12, 4, Ui.alpha(0xE0080A10, alpha));
            g.fill(x, y + 2, x + 2, y + 10, Ui.alpha(e.color, alpha));
            int tx = x + 5;
            if (e.icon != null) {
                com.melnevex.adventure.client.AdventureIcons.rpg(g, e.icon, tx + 4, y + 6, 9, Ui.alpha(e.color, alpha));
                tx += 12;
            }
            g.text(font, line, tx, y + 2, Ui.alpha(0xFFFFFFFF, alpha), false);
            y -= 14;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static float shift = Float.NaN;
    private static long lastFrame;

    private XpFeed() {}
}
