/*
 * Draws a HUD layer above the boss bars for the living entity under the crosshair, but only when
 * the HUD is shown and RpgData marks the mob as scaled. Each frame, aimed resolves the crosshair
 * hit to a live LivingEntity. draw then prints a level-and-name title coloured by rank and a
 * health bar, plus, for elites, a line of affix names. Nothing is kept between frames.
 */
package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.rpg.Affix;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A bar at the top of the screen for the scaled mob under the crosshair: its name, level,
 * affixes and health.
 */
public final class MobBarsHud {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "mob_bars");
    private static final int WIDTH = 120;
    private static final int HEALTH = 0xFFFF4D4D;
    private static final int ELITE = 0xFFB78CFF;
    private static final int CHAMPION = 0xFFFFB319;

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, ID, MobBarsHud::draw);
    }

    /** The living entity the crosshair rests on, or null. */
    private static LivingEntity aimed(Minecraft mc) {
        HitResult hit = mc.hitResult;
        if (hit != null && hit.getType() == HitResult.Type.ENTITY && hit instanceof EntityHitResult eh) {
            Entity e = eh.getEntity();
            // A dead entity still under the crosshair yields null, so the bar disappears as soon
            // as the mob dies.
            return e instanceof LivingEntity living && living.isAlive() ? living : null;
        }
        return null;
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden()) return;
        LivingEntity mob = aimed(mc);
        if (mob == null) return;
        MobInfo info = RpgData.mob(mob);
        if (!info.scaled()) return;

        Font font = mc.font;
        // Champion is checked before elite, so a mob flagged as both is drawn in gold.
        int color = info.champion() ? CHAMPION : info.elite() ? ELITE : 0xFFFFFFFF;
        MutableComponent title = Component.translatable("hud.melnevex_adventure.mob_level", info.level())
                .append(" ").append(mob.getDisplayName());
        int x = (g.guiWidth() - WIDTH) / 2;
        int y = 6;
        g.text(font, title, (g.guiWidth() - font.width(title)) / 2, y, color, true);
        y += 11;
        // Raising the max to at least 1 avoids dividing by zero. For example, 15 of 20 health
        // gives frac 0.75, which fills round(118 × 0.75) = 89 pixels inside the 1-pixel border.
        float max = Math.max(1f, mob.getMaxHealth());
        float frac = Math.clamp(mob.getHealth() / max, 0f, 1f);
        Ui.roundRect(g, x, y, WIDTH, 6, 2, 0xC0080A10);
        g.fill(x + 1, y + 1, x + 1 + Math.round((WIDTH - 2) * frac), y + 5, HEALTH);
        y += 8;
        // The affixes, one coloured word each, under the bar.
        if (info.elite()) {
            MutableComponent affixes = Component.empty();
            boolean first = true;
            // Affixes appear in the enum's declaration order, joined by single spaces with no
            // leading space.
            for (Affix affix : Affix.values()) {
                if (!info.has(affix)) continue;
                if (!first) affixes.append(" ");
                affixes.append(Component.translatable(affix.langKey()).withColor(affix.color()));
                first = false;
            }
            g.text(font, affixes, (g.guiWidth() - font.width(affixes)) / 2, y, 0xFFFFFFFF, true);
        }
    }

    private MobBarsHud() {
    }
}
