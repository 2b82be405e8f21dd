/*
 * Draws a fluid tank's screen: a fill bar of stored buckets against capacity, a list of stored
 * fluids each with a colour swatch, and a blueprint of blocks and per-block size. Each fluid's
 * integer liquid id picks its colour, and the first entry also tints the bar and section headings.
 * `drawBody` updates the eased fill value, and `drawForeground` prints its `shown` value, so the
 * text tracks the animation.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.FluidTankMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FluidTankScreen extends UiContainerScreen<FluidTankMenu> {
    /**
     * Eased bucket count; the bar and the "used" text both show it.
     */
    private final UiValue fill = new UiValue();

    public FluidTankScreen(FluidTankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 224, 150, 0xFF5FB8FF);
    }

    @Override
    protected String helpTopic() {
        return "fluids";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        // Integer division gives the per-block size, for example 64 / 4 = 16. With no blocks the
        // figure falls back to 16.
        int per = menu.blocks() > 0 ? menu.capacity() / menu.blocks() : 16;
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.FLUID, PortMode.BOTH, all)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, all)
                .spec(Blueprints.label("blocks"), Component.literal(Integer.toString(menu.blocks())))
                .spec(Blueprints.label("per_block"), UiUnits.count(per, "B"))
                .spec(Blueprints.label("holds"), UiUnits.count(menu.capacity(), "B"))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note("fluid_tank"));
    }

    @Override
    protected UiStatus status() {
        return menu.online()
                ? new UiStatus(tr("status.online"), tr("status.online.tip"), 0xFF9BE34A, false)
                : new UiStatus(tr("status.offline"), tr("status.offline.tip"), 0xFFFF4D4D, true);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.fluid_tank." + key, args);
    }

    /**
     * Ids 1, 2 and 3 have their own colours, and every other id shares the purple default.
     */
    static int colour(int liquid) {
        return switch (liquid) {
            case 1 -> 0xFF5FB8FF;
            case 2 -> 0xFFFF6B2C;
            case 3 -> 0xFFB4C2CE;
            default -> 0xFFB78CFF;
        };
    }

    private int mainColour() {
        // An empty tank uses blue, the same colour as id 1.
        return menu.entries().isEmpty() ? 0xFF5FB8FF : colour(menu.entries().getFirst().liquid());
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        fill.update(menu.buckets());
        int cap = Math.max(1, menu.capacity());
        // The pulse only starts when the stored amount reaches capacity. Because `cap` is held to
        // at least 1, an empty tank with zero capacity does not pulse.
        float full = menu.buckets() >= cap ? 0.3f + 0.3f * Ui.pulse(1.6f) : 0;
        UiBar.draw(g, 12, 50, imageWidth - 24, 11, fill, cap, mainColour(), false, full, true, 16, 0);
        // one swatch per stored fluid
        for (int i = 0; i < menu.entries().size(); i++) {
            // Swatch rows start at 96 and step 12, one pixel below the matching name rows drawn at
            // 95 in the foreground.
            Ui.roundRect(g, 12, 96 + i * 12, 6, 6, 2, colour(menu.entries().get(i).liquid()));
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // fill level
        section(g, 10, 34, imageWidth - 20, tr("stored"), mainColour());
        Component used = tr("used", Math.round(fill.shown), menu.capacity());
        UiBar.label(g, font, used, imageWidth / 2, 52, 0xFFF1E6D0);
        Ui.text(g, font, tr("blocks", menu.blocks()), 12, 66, 0xFFCDBFA5);
        // The draw shows two decimals, with a dot as the decimal mark in every locale.
        Ui.textRight(g, font, tr("draw", String.format(Locale.ROOT, "%.2f", menu.watts())),
                imageWidth - 12, 66, 0xFFCDBFA5, false);
        tip(10, 32, imageWidth - 20, 46, mainColour(), tr("stored"), tr("stored.tip"));

        // per-fluid breakdown
        section(g, 10, 80, imageWidth - 20, tr("fluid"), 0xFFA0937D);
        List<FluidTankMenu.Entry> entries = menu.entries();
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            int y = 95 + i * 12;
            Ui.text(g, font, e.name(), 22, y, 0xFFF1E6D0);
            // With `Locale.ROOT`, `%,d` groups thousands with commas, so 1500 prints as "1,500".
            Ui.textRight(g, font, tr("mb", String.format(Locale.ROOT, "%,d", e.amount())),
                    imageWidth - 12, y, 0xFFCDBFA5, false);
        }
        // An empty tank shows a placeholder in the first row. With several fluids a warning goes
        // one row below the last entry: for two entries the rows are at 95 and 107, and the
        // warning is at 119.
        if (entries.isEmpty()) {
            Ui.text(g, font, tr("empty"), 12, 95, 0xFFCDBFA5);
        } else if (entries.size() > 1) {
            Ui.text(g, font, tr("mixed"), 12, 95 + entries.size() * 12, 0xFFFFB319);
        }
    }
}
