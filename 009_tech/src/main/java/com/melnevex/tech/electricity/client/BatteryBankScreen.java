/*
 * Draws the battery bank window from values read off its menu each frame: a charge bar with the
 * stored and total joules under it, the input and output watts, a spec line for capacity and the
 * larger of the two flows, and a status line picked from the menu's status.
 */
package com.melnevex.tech.electricity.client;

import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electricity.BatteryBankMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The battery bank: a bar for the charge, and the power flowing in or out. */
public final class BatteryBankScreen extends UiContainerScreen<BatteryBankMenu> {
    /**
     * Accent colour, passed to the base screen and reused for the bar fill, the supplying status,
     * the draw spec and the section header.
     */
    private static final int A = 0xFF5FB8FF;
    /**
     * The bar starts 16 px in and is 192 px wide, which leaves 16 px on each side of the 224 px
     * wide screen.
     */
    private static final int BAR_X = 16, BAR_Y = 40, BAR_W = 192, BAR_H = 14;

    /**
     * Kept across frames: each body draw updates it from the menu, and both the bar and the text
     * read its shown value.
     */
    private final UiValue stored = new UiValue();

    public BatteryBankScreen(BatteryBankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 120, A);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.battery_bank." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "battery_bank";
    }

    @Override
    protected UiBlueprint blueprint() {
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.BOTH)
                .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .spec(Blueprints.label("draw"), UiUnits.watts(Math.max(menu.wattsIn(), menu.wattsOut())), A);
    }

    @Override
    protected UiStatus status() {
        // The switch covers all six menu states; only EMPTY and NO_WIRE pass true as the last
        // argument.
        return switch (menu.status()) {
            case CHARGING -> new UiStatus(tr("status.charging"), tr("status.charging.tip"), 0xFF9BE34A, false);
            case SUPPLYING -> new UiStatus(tr("status.supplying"), tr("status.supplying.tip"), A, false);
            case FULL -> new UiStatus(tr("status.full"), tr("status.full.tip"), 0xFFCDBFA5, false);
            case IDLE -> new UiStatus(tr("status.idle"), tr("status.idle.tip"), 0xFFCDBFA5, false);
            case EMPTY -> new UiStatus(tr("status.empty"), tr("status.empty.tip"), 0xFFFFB319, true);
            case NO_WIRE -> new UiStatus(tr("status.no_wire"), tr("status.no_wire.tip"), 0xFFFF4D4D, true);
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.storedJoules());
        // At least 1 so the division below never divides by zero when the capacity reads 0.
        float capacity = Math.max(1f, menu.capacityJoules());
        g.fill(BAR_X, BAR_Y, BAR_X + BAR_W, BAR_Y + BAR_H, 0xFF3A342C);
        // The fill is capped at the full bar width; for example, 4000 J stored of 8000 J gives
        // round(192 × 0.5) = 96 px.
        g.fill(BAR_X, BAR_Y, BAR_X + Math.round(BAR_W * Math.min(1f, stored.shown / capacity)), BAR_Y + BAR_H, A);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, BAR_X, 28, BAR_W, tr("charge"), A);
        String line = String.format(Locale.ROOT, "%.0f / %.0f J", stored.shown, menu.capacityJoules());
        g.text(font, Component.literal(line), BAR_X, BAR_Y + BAR_H + 6, 0xFFCDBFA5, false);
        // Locale.ROOT keeps the decimal point the same in every client language; this line sits 12
        // px below the joules line.
        String flow = String.format(Locale.ROOT, "in %.1f W  out %.1f W", menu.wattsIn(), menu.wattsOut());
        g.text(font, Component.literal(flow), BAR_X, BAR_Y + BAR_H + 18, 0xFFCDBFA5, false);
        tip(BAR_X, BAR_Y, BAR_W, BAR_H, A, tr("charge"), tr("charge.tip"));
    }
}
