/*
 * Draws the player's survival vitals as numeric bars in place of the vanilla heart, armour, food,
 * vehicle-health and air layers, and adds TUFT, nerve and race-ability rows. One instance, created
 * in register, holds every animated UiValue, so each bar keeps its animation state from frame to
 * frame. Each layer reads the Hud's leftHeight or rightHeight to find its row, draws, then adds
 * ROW, so the next layer in registration order stacks above it. A layer that returns early adds no
 * height and leaves no gap. Left-column rows put their badge at the left edge and right-column
 * rows at the right edge.
 */
package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.magic.NerveEye;
import com.melnevex.core.client.magic.NerveMeter;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.NerveBand;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * Client-only HUD that replaces the vanilla health, armour, food, mount and air displays with
 * numeric bars ({@code n / max}), and adds TUFT, nerve and race-ability rows plus an
 * unspent-stat-points chip. Purely cosmetic.
 *
 * <p>Registered via NeoForge's {@code RegisterGuiLayersEvent}; each row draws through the shared
 * {@link UiBar} widget.
 */
public final class VitalsHud {
    /**
     * Right-column bars start WIDTH px left of the column edge. Left-column bars instead start 8
     * px in from the left edge. Both use a 78 px bar.
     */
    private static final int WIDTH = 86;
    private static final int BAR_H = 9;
    /**
     * Vertical step that each drawn row adds to the Hud's leftHeight or rightHeight.
     */
    private static final int ROW = 11;
    private static final int BADGE = 8;

    /** Per-bar animation state. */
    private final UiValue health = new UiValue();
    private final UiValue food = new UiValue();
    private final UiValue armor = new UiValue();
    private final UiValue air = new UiValue();
    private final UiValue mount = new UiValue();
    private final UiValue tuft = new UiValue();
    private final UiValue nerve = new UiValue();

    // Outline colour behind the bar text.
    private static final int OUTLINE = 0xD0000000;

    // Bar fill colours.
    private static final int HEALTH = 0xFFFF4D4D;
    private static final int POISONED = 0xFF7DBE3B;
    private static final int WITHERED = 0xFF5E5868;
    private static final int FROZEN = 0xFF8FD3FF;
    private static final int FOOD = 0xFFFF9A2E;
    private static final int NAUSEOUS_FOOD = 0xFF8BA84A;
    private static final int AIR = 0xFF5FB8FF;
    private static final int MOUNT = 0xFF9BE34A;
    private static final int TUFT = 0xFF9B7BFF;

    /**
     * One shared instance is used so the UiValue fields persist across frames, and the lambdas
     * ignore the partial tick. The nerve layer is anchored to the tuft layer's identifier, so it
     * depends on tuft being registered first.
     */
    public static void register(RegisterGuiLayersEvent event) {
        VitalsHud h = new VitalsHud();
        event.replaceLayer(VanillaGuiLayers.PLAYER_HEALTH, (g, dt) -> h.health(g));
        event.replaceLayer(VanillaGuiLayers.ARMOR_LEVEL, (g, dt) -> h.armor(g));
        event.replaceLayer(VanillaGuiLayers.FOOD_LEVEL, (g, dt) -> h.food(g));
        event.replaceLayer(VanillaGuiLayers.VEHICLE_HEALTH, (g, dt) -> h.mount(g));
        event.replaceLayer(VanillaGuiLayers.AIR_LEVEL, (g, dt) -> h.air(g));
        // TUFT and nerve meters stack above the food row; the ability strip sits above the armour row.
        Identifier tuft = Identifier.fromNamespaceAndPath("melnevex_adventure", "tuft");
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, tuft, (g, dt) -> h.tuft(g));
        event.registerAbove(tuft, Identifier.fromNamespaceAndPath("melnevex_adventure", "nerve"), (g, dt) -> h.nerve(g));
        event.registerAbove(VanillaGuiLayers.ARMOR_LEVEL, Identifier.fromNamespaceAndPath("melnevex_adventure", "ability"), (g, dt) -> h.ability(g));
    }

    private static Minecraft mc() { return Minecraft.getInstance(); }

    /**
     * False when the HUD is hidden, when there is no game mode, or when the game mode cannot hurt
     * the player. Creative and spectator play therefore skip the survival bars.
     */
    private static boolean survivalVisible() {
        return !(mc().gui.hud.isHidden() || mc().gameMode == null || !mc().gameMode.canHurtPlayer());
    }

    /**
     * Null when the camera is on a non-player entity, and every drawer then draws nothing.
     */
    private static Player cameraPlayer() {
        return mc().getCameraEntity() instanceof Player p ? p : null;
    }

    // --- bars ---

    private void health(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud gui = mc().gui.hud;
        // The left column starts 91 px left of centre, and y is the current top of the left stack.
        int centerX = g.guiWidth() / 2, left = centerX - 91, y = g.guiHeight() - gui.leftHeight;
        // Flooring max at 1 keeps later divisions by max finite, and clamping target keeps the
        // fill inside the bar.
        float max = Math.max(1, p.getMaxHealth());
        float target = Mth.clamp(p.getHealth(), 0, max);
        float absorb = p.getAbsorptionAmount();
        // The new target goes into update each frame, and health is then handed to UiBar as the
        // animated value.
        health.update(target);
        // Status-based fill tint: wither, poison, freezing, else plain health red.
        int fill = p.hasEffect(MobEffects.WITHER) ? WITHERED : p.hasEffect(MobEffects.POISON) ? POISONED : p.isFullyFrozen() ? FROZEN : HEALTH;
        // With a max of 20, low means health of 5 or less, and the faster pulse rate applies at 2
        // or less.
        boolean low = target <= max * 0.25f; // low HP pulses the bar edge, faster below 10%
        int barX = left + 8, barW = 78;
        boolean hardcore = p.level().getLevelData().isHardcore();
        // Hardcore worlds get a dark red rim.
        UiBar.draw(g, barX, y, barW, BAR_H, health, max, fill, false,
                low ? 0.35f + 0.65f * Ui.pulse(target <= max * 0.1f ? 0.45f : 0.8f) : 0f,
                p.hasEffect(MobEffects.REGENERATION), max <= 60 ? 10f : 20f,
                hardcore ? 0xFF6A1020 : 0);
        // Absorption overlay along the top of the bar.
        if (absorb > 0) {
            // Absorption width is a share of the 76 px interior, capped at full and at least 2 px:
            // 4 absorption over a max of 20 gives round(15.2) = 15 px.
            int aw = Math.max(2, Math.round((barW - 2) * Math.min(1f, absorb / max)));
            g.fill(barX + 1, y + 1, barX + 1 + aw, y + 3, Ui.alpha(0xFFFFB319, 0.95f));
            g.fill(barX + 1, y + 3, barX + 1 + aw, y + 4, Ui.alpha(0xFFC77F00, 0.7f));
        }
        Font f = mc().font;
        // Health is rounded up, so a sliver of health still reads 1 rather than 0.
        Component num = Component.literal(Mth.ceil(target) + " / " + Math.round(max));
        Component abs = absorb > 0 ? Component.literal("+" + Mth.ceil(absorb)) : null;
        // When absorption is shown, its text width plus 6 px is reserved at the right end, and the
        // value is centred in what remains.
        int reserve = abs != null ? f.width(abs) + 6 : 0;
        int textX = barX + (barW - reserve - f.width(num)) / 2, textY = y + 1;
        // Critically low (≤25%) → value text pulses toward red.
        int txt = low ? Ui.mix(0xFFF1E6D0, 0xFFFFB0B0, Ui.pulse(0.8f)) : 0xFFF1E6D0;
        Ui.textOutlined(g, f, num, textX, textY, txt, OUTLINE);
        if (abs != null) Ui.textOutlined(g, f, abs, barX + barW - 3 - f.width(abs), textY, 0xFFFFE0A0, OUTLINE);
        // The heart badge beats with the low-HP pulse.
        float beat = low ? Ui.pulse(target <= max * 0.1f ? 0.45f : 0.8f) : 0f;
        badge(g, AdventureIcons.Hud.HEART, left, y - 1, 1f + 0.18f * beat); // +18% at its full-beat peak
        // The row is claimed only after drawing, so the next left-column layer starts above this
        // one.
        gui.leftHeight += ROW;
    }

    private void armor(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud gui = mc().gui.hud;
        int centerX = g.guiWidth() / 2, left = centerX - 91;
        float armorPts = p.getArmorValue();
        // With no armour the bar row is skipped and takes no height, but the unspent-points chip
        // below still runs.
        if (armorPts > 0) {
            int y = g.guiHeight() - gui.leftHeight;
            float toughness = (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            armor.update(armorPts);
            // For example, 24 armour points is over 20, so the bar is given the 30-point scale.
            int barX = left + 8, barW = 78;
            // Scale is 20 points, or 30 once armour goes past 20.
            UiBar.draw(g, barX, y, barW, BAR_H, armor, armorPts > 20 ? 30f : 20f, 0xFFB4C2CE, false,
                    0f, false, 5f, 0);
            // Toughness as its own inset strip along the bottom.
            if (toughness > 0) {
                // Toughness is measured against 20: toughness 8 fills round(76 × 0.4) = 30 px.
                int tw = Math.max(2, Math.round((barW - 2) * Math.min(1f, toughness / 20f)));
                g.fill(barX + 1, y + BAR_H - 3, barX + 1 + tw, y + BAR_H - 1, Ui.alpha(0xFF3FE0D0, 0.95f));
            }
            Font f = mc().font;
            // number() prints whole values without a decimal and keeps halves.
            Component a = Component.literal(number(armorPts));
            Component t = toughness > 0 ? Component.literal(number(toughness)) : null;
            int reserve = t != null ? f.width(t) + 6 : 0;
            int textX = barX + (barW - reserve - f.width(a)) / 2, textY = y + 1;
            Ui.textOutlined(g, f, a, textX, textY, 0xFFF1E6D0, OUTLINE);
            if (t != null) Ui.textOutlined(g, f, t, barX + barW - 3 - f.width(t), textY, 0xFF3FE0D0, OUTLINE);
            badge(g, AdventureIcons.Hud.ARMOR, left, y - 1, 1f);
            gui.leftHeight += ROW;
        }
        // Unspent stat points: a small glowing chip on the next row up.
        int unspent = AdventureData.peek(p).map(pr -> pr.unspent()).orElse(0);
        // peek yields an Optional, so with no progression data the count is 0 and no chip is
        // drawn. The chip stacks above the armour row, or takes that row's place when armour is 0.
        if (unspent > 0) {
            Font f = mc().font;
            // The singular key is used for exactly one point and the plural key otherwise, with
            // the count passed as the argument.
            Component uTxt = Component.translatable(
                    unspent == 1 ? "hud.melnevex_adventure.point_short" : "hud.melnevex_adventure.points_short", unspent);
            int y = g.guiHeight() - gui.leftHeight;
            int chipW = f.width(uTxt) + 17; // text + star inset
            // The pulse value moves the star's colour between amber and pale gold.
            float hit = Ui.pulse(1.6f);
            Ui.roundRect(g, left, y, chipW, BAR_H, 4, Ui.alpha(0xFFC77F00, 0.9f));     // dark frame
            Ui.roundGradient(g, left + 1, y + 1, chipW - 2, BAR_H - 2, 3, 0xF0302410, 0xF01A1408); // wash
            UiIcon.STAR.drawScaled(g, left + 7.5f, y + 4.5f, 9, Ui.mix(0xFFFFB319, 0xFFFFE0A0, hit));
            g.text(f, uTxt, left + 13, y + 1, 0xFFFFE0A0, false);
            gui.leftHeight += ROW;
        }
    }

    private void food(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud gui = mc().gui.hud;
        // The right column ends 91 px right of centre and stacks by rightHeight.
        int centerX = g.guiWidth() / 2, right = centerX + 91;
        int y = g.guiHeight() - gui.rightHeight;
        FoodData fd = p.getFoodData();
        int foodLevel = fd.getFoodLevel();
        float sat = fd.getSaturationLevel();
        food.update(foodLevel);
        boolean low = foodLevel <= 6; // 3 drumsticks
        int barX = right - WIDTH, barW = 78;
        // Food uses a fixed max of 20 points, and the Hunger effect swaps the fill colour.
        UiBar.draw(g, barX, y, barW, BAR_H, food, 20, p.hasEffect(MobEffects.HUNGER) ? NAUSEOUS_FOOD : FOOD, true,
                low ? 0.3f + 0.5f * Ui.pulse(1.1f) : 0f, false, 4f, 0);
        // Right-anchored saturation strip along the bottom.
        if (sat > 0) {
            // Saturation is also measured against 20 but grows leftward from the right end of the
            // interior: saturation 5 gives 19 px.
            int sw = Math.max(2, Math.round((barW - 2) * Math.min(1f, sat / 20f)));
            g.fill(barX + barW - 1 - sw, y + BAR_H - 3, barX + barW - 1, y + BAR_H - 1, Ui.alpha(0xFFFFE0A0, 0.9f));
        }
        Font f = mc().font;
        Component num = Component.literal(foodLevel + " / 20");
        Ui.textOutlined(g, f, num, barX + (barW - f.width(num)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.FOOD, right - ROW, y - 1, 1f);
        gui.rightHeight += ROW;
    }

    /**
     * Only the hidden-HUD check applies here, not survivalVisible, so the mount bar also shows
     * outside survival play.
     */
    private void mount(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || mc().gui.hud.isHidden()) return;
        // When the player is not riding a living mount that shows its health, shown is set to -1
        // and no row is taken.
        if (!(p.getVehicle() instanceof LivingEntity v) || !v.showVehicleHealth()) { mount.shown = -1f; return; }
        Hud gui = mc().gui.hud;
        int centerX = g.guiWidth() / 2, right = centerX + 91;
        int y = g.guiHeight() - gui.rightHeight;
        // Same floor, clamp and 25% low threshold as the player's health bar.
        float max = Math.max(1, v.getMaxHealth());
        float target = Mth.clamp(v.getHealth(), 0, max);
        mount.update(target);
        int barX = right - WIDTH, barW = 78;
        UiBar.draw(g, barX, y, barW, BAR_H, mount, max, MOUNT, true,
                target <= max * 0.25f ? 0.3f + 0.5f * Ui.pulse(0.9f) : 0f, false, max <= 60 ? 10f : 20f, 0);
        Font f = mc().font;
        Component num = Component.literal(Mth.ceil(target) + " / " + Math.round(max));
        Ui.textOutlined(g, f, num, barX + (barW - f.width(num)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.MOUNT, right - ROW, y - 1, 1f);
        gui.rightHeight += ROW;
    }

    private void air(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        // Max is floored at 1 so a zero or negative max still leaves a valid range.
        int maxAir = Math.max(1, p.getMaxAirSupply());
        int airSupply = Mth.clamp(p.getAirSupply(), 0, maxAir);
        // This returns before rightHeight is read or changed, so the layers above take this slot
        // while air is full.
        if (airSupply >= maxAir) { air.shown = -1f; return; } // full air — bar hidden
        Hud gui = mc().gui.hud;
        int centerX = g.guiWidth() / 2, right = centerX + 91;
        int y = g.guiHeight() - gui.rightHeight;
        air.update(airSupply);
        int barX = right - WIDTH, barW = 78;
        // Under 100 ticks (5 seconds) of air left, the bar edge pulses.
        boolean sapping = airSupply < 100;
        UiBar.draw(g, barX, y, barW, BAR_H, air, maxAir, AIR, true,
                sapping ? 0.35f + 0.65f * Ui.pulse(0.5f) : 0f, false, 60f, 0);
        Font f = mc().font;
        // Air is shown in seconds rounded up: 150 ticks left gives ceil(7.5) = 8.
        Component num = Component.translatable("hud.melnevex_adventure.air", Mth.ceil(airSupply / 20f));
        Ui.textOutlined(g, f, num, barX + (barW - f.width(num)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.AIR, right - ROW, y - 1, 1f);
        gui.rightHeight += ROW;
    }

    /** TUFT meter on the right column: current / max, pulsing when nearly drained. */
    private void tuft(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud gui = mc().gui.hud;
        int centerX = g.guiWidth() / 2, right = centerX + 91;
        int y = g.guiHeight() - gui.rightHeight;
        // Capacity floors at 1, and charge is clamped into 0..capacity.
        float capacity = Math.max(1, Tuft.max(p));
        float charge = Mth.clamp(Tuft.get(p), 0, capacity);
        tuft.update(charge);
        int barX = right - WIDTH, barW = 78;
        int fill = TUFT;
        // The edge pulses below 15% of capacity (under 15 of 100), and the following flag is true
        // whenever the meter is not full.
        UiBar.draw(g, barX, y, barW, BAR_H, tuft, capacity, fill, true,
                charge < capacity * 0.15f ? 0.25f + 0.35f * Ui.pulse(1.2f) : 0f,
                charge < capacity, capacity <= 100 ? 10f : 25f, 0);
        Font f = mc().font;
        // Charge is rounded down here, unlike the health text, so 99.6 reads 99 until the meter
        // reaches 100.
        Component num = Component.literal(Mth.floor(charge) + " / " + Math.round(capacity));
        Ui.textOutlined(g, f, num, barX + (barW - f.width(num)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        // TUFT icon centred on the right-hand badge slot.
        AdventureIcons.rpg(g, AdventureIcons.Rpg.TUFT, right - ROW / 2f, y + BAR_H / 2f, BAR_H + 1, TUFT);
        gui.rightHeight += ROW;
    }

    /** Nerve meter on the right column, shown whenever {@link NerveMeter#shown} allows it. */
    private void nerve(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        // Skipped when NerveMeter.shown rejects the player; shown is then set to -1 and no row is
        // taken.
        if (p == null || !survivalVisible() || !NerveMeter.shown(p)) { nerve.shown = -1f; return; }
        Hud gui = mc().gui.hud;
        int centerX = g.guiWidth() / 2, right = centerX + 91;
        int y = g.guiHeight() - gui.rightHeight;
        float cap = Math.max(1, Nerve.max(p));
        // The clamped level drives the bar, while the text reads Nerve.points and the band
        // separately.
        float freeze = Mth.clamp(Nerve.get(p), 0, cap);
        NerveBand band = Nerve.band(p);
        int barX = right - WIDTH, barW = 78;
        // NerveMeter.bar is given this instance's nerve UiValue, so the nerve bar's animation
        // state lives here.
        NerveMeter.bar(g, barX, y, barW, BAR_H, nerve, freeze, cap, true);
        Font f = mc().font;
        // Overwhelmed shows the band name alone instead of the value.
        Component num = band == NerveBand.OVERWHELMED
                ? Component.translatable(band.langKey())
                : NerveMeter.valueAndBand(Nerve.points(p), band);
        Ui.textOutlined(g, f, num, barX + (barW - f.width(num)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        // Band eye on a dark backing square at the right end of the row.
        g.fill(right - ROW, y - 1, right, y + BAR_H + 1, 0xFF0E0C0A);
        NerveEye.draw(g, right - ROW, y + 1, 1, band, 0xFF231F1B,
                ConditionConfig.reducedMotion());
        gui.rightHeight += ROW;
    }

    /** Race ability strip: the cooldown countdown, or the bound key once the ability is ready. */
    private void ability(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        // As with the mount bar, only the hidden-HUD check applies, so the strip shows in any game
        // mode.
        if (p == null || mc().gui.hud.isHidden()) return;
        // Missing RPG data falls back to RpgState.NEW instead of skipping the strip.
        RpgState st = p.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
        Race r = st.raceOrNull();
        if (r == null) return; // no race, no strip
        Hud gui = mc().gui.hud;
        int left = g.guiWidth() / 2 - 91;
        int y = g.guiHeight() - gui.leftHeight;
        // Ticks until the ability is ready, where zero or negative means ready.
        long wait = st.abilityReadyAt() - p.level().getGameTime();
        Font f = mc().font;
        // The tail below shows whole seconds rounded up via (wait + 19) / 20, so 21 ticks give 2s
        // and 20 ticks give 1s. When the ability is ready, the tail shows the bound key in
        // brackets instead.
        Component name = Component.translatable(r.langKey() + ".ability");
        Component tail = wait > 0
                ? Component.literal(" " + ((wait + 19) / 20) + "s")
                : Component.literal(" [").append(AdventureKeys.ABILITY.getTranslatedKeyMessage()).append("]"); // shows the bound key
        // The strip's width follows its text, so it changes as the countdown text changes.
        int strip = f.width(name) + f.width(tail) + 18; // label + icon inset
        boolean ready = wait <= 0;
        // The frame takes the race colour only when ready and is near-black otherwise.
        Ui.roundRect(g, left, y, strip, BAR_H, 4, Ui.alpha(ready ? r.color() : 0xFF0E0C0A, 0.8f));   // dark frame
        Ui.roundGradient(g, left + 1, y + 1, strip - 2, BAR_H - 2, 3, 0xF0181E28, 0xF00C1016);       // wash
        // Cooldown wipe: the recharged part of the strip gets a faint race-colour tint.
        if (!ready) {
            float total = r.cooldownSeconds() * 20f;
            // frac is the share of the cooldown still left. For example, a 30 s cooldown is 600
            // ticks, so 150 ticks left gives 0.25 and the tint covers 75% of the interior.
            float frac = Math.clamp(wait / total, 0f, 1f);
            int w = Math.round((strip - 2) * (1f - frac));                                           // ready portion
            g.fill(left + 1, y + 1, left + 1 + w, y + BAR_H - 1, Ui.alpha(r.color(), 0.18f));        // gentle recharge tint
        }
        // Ready → the race colour; charging → muted grey.
        AdventureIcons.rpg(g, AdventureIcons.Rpg.ABILITY, left + 7.5f, y + BAR_H / 2f, 9,
                ready ? r.color() : 0xFFA0937D);
        // The ability name reads bright when ready and dimmed while recharging.
        g.text(f, Component.empty().append(name).append(tail.copy().withColor(ready ? 0xFFCDBFA5 : 0xFFA0937D)),
                left + 14, y + 1, ready ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        gui.leftHeight += ROW;
    }

    /** zoom scales the flat icon about the badge centre (the low-HP heart beat). */
    private static void badge(GuiGraphicsExtractor g, AdventureIcons.Hud icon, int x, int y, float zoom) {
        // When zoom is within 0.01 of 1, the icon is drawn directly with no matrix work.
        if (Math.abs(zoom - 1f) < 0.01f) { AdventureIcons.hud(g, icon, x, y, 0xFFFFFFFF); return; }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The code translates to the point (x + 5.5, y + 5.5), scales, then translates back, so
        // the icon grows about that point instead of its top-left corner. The push and pop keep
        // the transform from affecting later drawing.
        pose.translate(x + 5.5f, y + 5.5f);
        pose.scale(zoom, zoom);
        pose.translate(-5.5f, -5.5f);
        AdventureIcons.hud(g, icon, 0, 0, 0xFFFFFFFF);
        pose.popMatrix();
    }

    /** Clean numeric value: drop trailing ".0" so point values read whole, halves stay ("11.5"). */
    private static String number(float v) {
        // Values within 0.05 of a whole number print as that integer, so 11.97 gives 12; others
        // print one decimal. Locale.ROOT keeps the decimal separator a dot whatever the user's
        // locale.
        return Math.abs(v - Math.round(v)) < 0.05f ? Integer.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }
}
