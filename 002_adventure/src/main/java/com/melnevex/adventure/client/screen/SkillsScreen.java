/*
 * Draws one row per skill from the player's attached RPG state, falling back to RpgState.NEW. Each
 * row shows the level, a meter eased toward Skill.progress of the xp, the perk and how-to text,
 * and milestone disks whose tooltips name the reward and whether it is reached. The row's own
 * tooltip gives the xp into the current level against the next level's cost.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiScaledScreen;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The skills screen: one row per skill with its level, progress meter, current perk, how to raise it,
 * and its milestones. Hovering a milestone names the level, the reward, and whether it is reached.
 */
public final class SkillsScreen extends UiScaledScreen {

    private static final int W = 440, H = 240, ROW_Y = 36, ROW_H = 32;
    /**
     * Eased meter fraction per skill, indexed by ordinal. It starts at 0, so the meters fill in
     * when the screen opens.
     */
    private final float[] shown = new float[Skill.COUNT];

    public SkillsScreen(Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.skills"), parent, W, H, 0xFF9BE34A);
    }

    /**
     * There are no widgets; drawing and tooltips all happen in body.
     */
    @Override
    protected void layout() {
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        RpgState state = minecraft.player == null ? RpgState.NEW
                : minecraft.player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
        Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 14, 9, 0xFF9BE34A);
        Ui.textRight(g, font, Component.translatable("gui.melnevex_adventure.skills.note"),
                W - 32, 10, 0xFFA0937D, false);

        for (Skill skill : Skill.VALUES) {
            // Rows are 32 apart from y 36, so the third skill's row starts at 100. Each box is 29
            // tall, leaving a 3-pixel gap.
            int i = skill.ordinal(), y = ROW_Y + i * ROW_H, color = skill.color();
            int level = state.level(skill);
            float progress = Skill.progress(state.xp(skill));
            // Eases toward the true fraction at rate 4 scaled by dt, so an xp gain glides instead
            // of jumping.
            shown[i] = Ui.approach(shown[i], progress, 4f, dt);
            boolean over = my >= y && my < y + ROW_H - 3 && mx >= 8 && mx < W - 8;

            Ui.roundRect(g, 8, y, W - 16, ROW_H - 3, 5, Ui.mix(0xFF3A342C, color, over ? 0.45f : 0.15f));
            Ui.roundGradient(g, 9, y + 1, W - 18, ROW_H - 5, 4, Ui.mix(0xFF2A2621, color, 0.05f), 0xFF231F1B);
            AdventureIcons.rpg(g, AdventureIcons.Rpg.skill(skill), 24, y + ROW_H / 2f - 2, 16f, color);

            // Name, level, meter.
            g.text(font, Component.translatable(skill.langKey()), 40, y + 5, 0xFFF1E6D0, false);
            Ui.textScaled(g, font, Component.literal(Integer.toString(level)), 108, y + 4, 1.4f,
                    level > 0 ? color : 0xFFA0937D, false);
            int bx = 40, by = y + ROW_H / 2 + 1, bw = 100;
            Ui.roundRect(g, bx - 1, by - 1, bw + 2, 6, 2, 0xFF3A342C);
            g.fill(bx, by, bx + bw, by + 4, 0xFF15130F);
            // At level 50 the meter is always full.
            int fw = Math.round(bw * (level >= 50 ? 1 : shown[i]));
            if (fw > 0) {
                g.fill(bx, by, bx + fw, by + 4, color);
                g.fill(bx, by + 3, bx + fw, by + 4, Ui.shade(color, 0.7f));
            }

            // What the perk currently gives, and how to raise the skill.
            Component perk = Component.translatable(skill.langKey() + ".perk",
                    String.format(Locale.ROOT, "%.0f", skill.perk(level) * 100));
            // The perk line is dimmed at level 0. Its argument is skill.perk(level) as a whole
            // percent, so 0.25 prints as 25.
            g.text(font, perk, 150, y + 5, level > 0 ? 0xFFCDBFA5 : 0xFFA0937D, false);
            g.text(font, Component.translatable(skill.langKey() + ".how"), 150, y + ROW_H / 2, 0xFFA0937D, false);

            // Milestones on the right, each with its reward as a tooltip.
            for (int m = 0; m < Skill.MILESTONES.length; m++) {
                int milestone = Skill.MILESTONES[m];
                // Disks sit 20 apart from x 376. The row tooltip ends at x 358, short of the first
                // disk's left edge at 368, so the hover areas never overlap.
                int cx = W - 64 + m * 20, cy = y + ROW_H / 2 - 2;
                boolean reached = level >= milestone;
                Ui.disk(g, cx, cy, 8f, reached ? Ui.shade(color, 0.6f) : 0xFF2A2621);
                Ui.ring(g, cx, cy, 7f, 8f, reached ? color : 0xFF0E0C0A);
                String n = Integer.toString(milestone);
                g.text(font, n, cx - font.width(n) / 2, cy - 4, reached ? 0xFFF1E6D0 : 0xFFA0937D, false);
                tip(cx - 8, cy - 8, 16, 16, mx, my, color,
                        Component.translatable("gui.melnevex_adventure.skills.milestone", milestone)
                                .withColor(color),
                        Component.translatable(skill.langKey() + ".m" + milestone),
                        Component.translatable(reached ? "gui.melnevex_adventure.skills.reached"
                                : "gui.melnevex_adventure.skills.not_yet").withColor(0xFFA0937D));
            }
            // This is the xp earned inside the current level: total xp minus what reaching this
            // level took. The tooltip shows it against the cost of the next level, or the max text
            // from level 50.
            long into = state.xp(skill) - Skill.totalForLevel(level);
            tip(8, y, W - 90, ROW_H - 3, mx, my, color,
                    Component.translatable(skill.langKey()).withColor(color),
                    Component.translatable(skill.langKey() + ".desc"),
                    level >= 50
                    ? Component.translatable("gui.melnevex_adventure.skills.max")
                    : Component.translatable("gui.melnevex_adventure.skills.xp", into,
                            Skill.costOfLevel(level + 1)).withColor(0xFFA0937D));
        }
    }
}
