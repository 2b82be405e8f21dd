/*
 * Shows the worn gear slots beside a live player model and sums what that gear gives. The first
 * twelve menu slots are read as the worn set, and worn() hands their stacks to the status line,
 * the totals and the power list. drawBackdrop draws the well, extractBackground paints the model
 * on a later stratum above it, and drawForeground fills a fixed-height column with the summed
 * modifiers from GearEffects and then the granted powers, before adding the inventory heading and
 * the hover help areas.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Ring, amulet and belt screen: the worn slots beside the player model, and a readout of what the
 * worn gear gives in total.
 */
public final class GearScreen extends UiContainerScreen<GearMenu> {

    /** The recessed well the player model stands in. */
    private static final int MODEL_X0 = 58, MODEL_X1 = 120, MODEL_Y0 = 30, MODEL_Y1 = 120;

    /** The worn-totals column: left edge and width. */
    private static final int SUM_X = 128, SUM_W = 98;

    public GearScreen(GearMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 236, 232, 0xFFFFB319);
    }

    private static Component tr(String key, Object... a) {
        return Component.translatable("gui.melnevex_adventure.gear." + key, a);
    }

    /** The first 12 menu slots are the worn gear. */
    private List<ItemStack> worn() {
        // A new list is built on each call, in menu slot order, so callers read the stacks the
        // slots hold at that moment.
        List<ItemStack> w = new ArrayList<>();
        for (int i = 0; i < 12; i++) w.add(menu.slots.get(i).getItem());
        return w;
    }

    @Override protected String helpTopic() { return "adventure"; }

    @Override protected UiStatus status() {
        // Counts the non-empty stacks among the first ten worn slots; a count above zero switches
        // the status colour from the muted tone to the accent.
        long n = worn().subList(0, 10).stream().filter(s -> !s.isEmpty()).count();
        return new UiStatus(tr("rings", n), tr("rings.tip"), n > 0 ? 0xFFFFB319 : 0xFFCDBFA5, false);
    }

    @Override protected int slotAccent(Slot slot) {
        // Non-gear slots get 0. drawBody feeds this same value to Ui.alpha for the empty-slot
        // pictograms, so each kind's tint here also tints its placeholder.
        return slot instanceof GearMenu.GearSlot gs ? switch (gs.kind) {
            case RING -> 0xFFFFB319;
            case AMULET -> 0xFFB78CFF;
            case BELT -> 0xFFFF6B2C;
        } : 0;
    }

    /** The model's recessed well. */
    @Override protected void drawBackdrop(GuiGraphicsExtractor g, int mx, int my) {
        Ui.well(g, MODEL_X0, MODEL_Y0, MODEL_X1 - MODEL_X0, MODEL_Y1 - MODEL_Y0, 5);
    }

    /** Empty slots show their kind's pictogram, faint. */
    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        for (Slot slot : menu.slots) {
            // Only empty gear slots get a placeholder; a filled slot shows its item instead.
            if (slot instanceof GearMenu.GearSlot gs && !slot.hasItem()) {
                AdventureIcons.Rpg icon = switch (gs.kind) {
                    case RING -> AdventureIcons.Rpg.RING;
                    case AMULET -> AdventureIcons.Rpg.AMULET;
                    case BELT -> AdventureIcons.Rpg.BELT;
                };
                AdventureIcons.rpg(g, icon, slot.x + 8, slot.y + 8, 12f, Ui.alpha(slotAccent(slot), 0.28f));
            }
        }
    }

    /** The player model is drawn between the panel and the labels, so the labels cover it. */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        // With no client player there is nothing to render, so only the panel from super is drawn.
        // The model's box sits 2 pixels inside the well on three sides and 4 at the bottom, and mx
        // and my let it turn toward the cursor.
        if (minecraft.player == null) return;
        g.nextStratum();   // paint the model above the well
        // Inset a touch so the model fits inside the well.
        InventoryScreen.extractEntityInInventoryFollowsMouse(g,
                leftPos + MODEL_X0 + 2, topPos + MODEL_Y0 + 2,
                leftPos + MODEL_X1 - 2, topPos + MODEL_Y1 - 4,
                34, 0.0625f, mx, my, minecraft.player);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        // What the worn gear gives, totalled.
        section(g, SUM_X, 58, SUM_W, tr("gives"), 0xFFFFB319);
        List<ItemStack> worn = worn();
        Map<String, Double> totals = GearEffects.totals(worn);
        int y = 70;
        if (totals.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(tr("empty"), SUM_W);
            // The empty text wraps to the column width and is cut to five lines at 10-pixel
            // spacing, from y 70 to 110.
            for (int i = 0; i < Math.min(5, lines.size()); i++) {
                g.text(font, lines.get(i), SUM_X, y + i * 10, 0xFFA0937D, false);
            }
        } else {
            int shown = 0;
            for (Map.Entry<String, Double> e : totals.entrySet()) {
                // The post-increment lets five entries through: shown is 0 to 4 on those passes,
                // and the sixth pass sees 5 and stops.
                if (shown++ >= 5) break;
                // Keys are "attribute|operation".
                String[] parts = e.getKey().split("\\|");
                // valueOf needs parts[1] to match an Operation constant name exactly, or it throws
                // IllegalArgumentException.
                AttributeModifier.Operation op = AttributeModifier.Operation.valueOf(parts[1]);
                // Reuse GearItem.Bonus's describer for the totalled amount.
                MutableComponent line = new GearItem.Bonus(() -> null, e.getValue(), op, parts[0]).describe();
                g.text(font, line, SUM_X, y, e.getValue() >= 0 ? 0xFF5FB8FF : 0xFFFF4D4D, false);
                y += 10;
            }
            Set<GearItem.Power> powers = GearEffects.powers(worn);
            for (GearItem.Power p : powers) {
                // Powers follow the totals and stop once y passes 118. After three totals y is
                // 100, so powers print at 100 and 110 and a third is dropped at 120. After five
                // totals none fit.
                if (y > 118) break;
                g.text(font, Component.translatable("gear.melnevex_adventure.power_short."
                        + p.name().toLowerCase(Locale.ROOT)), SUM_X, y, 0xFFB78CFF, false);
                y += 10;
            }
        }
        // Player inventory heading.
        section(g, 10, 138, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
        // Help targets.
        tip(12, 34, 42, 100, 0xFFFFB319, tr("rings.title"), tr("rings.help"));
        tip(128, 34, 18, 18, 0xFFB78CFF, tr("amulet"), tr("amulet.help"));
        tip(150, 34, 18, 18, 0xFFFF6B2C, tr("belt"), tr("belt.help"));
        tip(SUM_X, 58, SUM_W, 66, 0xFFFFB319, tr("gives"), tr("gives.help"));
    }
}
