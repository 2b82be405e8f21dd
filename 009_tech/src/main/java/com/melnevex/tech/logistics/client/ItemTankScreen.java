/*
 * Builds the item tank's panel from its menu. The blueprint lists ports and capacity specs, and
 * status shows online or offline. drawBody paints the fill bar, a 9 by 3 slot grid and a dimming
 * layer while offline, and drawForeground writes labels, item icons with shortened counts, and
 * tooltips on top. fill is advanced only in drawBody, and its shown value is what drawForeground
 * prints under the bar.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiSlot;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.ItemTankMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The item tank's screen: a capacity bar that pulses when full, a grid showing what is inside
 * with its counts, and the status.
 *
 * @see ItemTankMenu
 */
public final class ItemTankScreen extends UiContainerScreen<ItemTankMenu> {

    /**
     * 27 cells on an 18-pixel pitch, so the grid spans x 31 to 193 and y 96 to 150.
     */
    private static final int GRID_X = 31, GRID_Y = 96, COLS = 9, ROWS = 3;

    /**
     * Smoothed item count that chases menu.used() each frame and feeds both the bar and its label.
     */
    private final UiValue fill = new UiValue();

    public ItemTankScreen(ItemTankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 178, 0xFFB78CFF);
    }

    @Override
    protected String helpTopic() {
        return "storage";
    }

    /** All six faces move items and all six take power. */
    @Override
    protected UiBlueprint blueprint() {
        UiBlueprint.Face[] all = UiBlueprint.Face.values();
        // Integer division, so 3 blocks holding 50 give 16 per block; with no blocks the figure
        // falls back to 16.
        int per = menu.blocks() > 0 ? menu.capacity() / menu.blocks() : 16;
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, all)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, all)
                .spec(Blueprints.label("blocks"), Component.literal(Integer.toString(menu.blocks())))
                .spec(Blueprints.label("per_block"), UiUnits.count(per, "items"))
                .spec(Blueprints.label("holds"), UiUnits.count(menu.capacity(), "items"))
                .spec(Blueprints.label("kinds"), Component.literal(Integer.toString(menu.kinds())))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note("item_tank"));
    }

    @Override
    protected UiStatus status() {
        return menu.online()
                ? new UiStatus(tr("status.online"), tr("status.online.tip"), 0xFF9BE34A, false)
                : new UiStatus(tr("status.offline"), tr("status.offline.tip"), 0xFFFF4D4D, true);
    }

    /**
     * Every key here uses the tank prefix; there is no fluid variant.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.tank." + key, args);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        fill.update(menu.used());
        int cap = Math.max(1, menu.capacity());
        // The bar glows only once used reaches capacity, with strength 0.3 plus up to 0.3 more
        // taken from Ui.pulse.
        float nearlyFull = menu.used() >= cap
                ? 0.3f + 0.3f * Ui.pulse(1.6f) : 0f;
        UiBar.draw(graphics, 12, 50, imageWidth - 24, 11, fill, cap,
                0xFFB78CFF, false, nearlyFull, false, 16f, 0);
        for (int i = 0; i < COLS * ROWS; i++) {
            // The -1 offset sets each slot frame one pixel outside the 16-pixel item position that
            // drawForeground uses for the same index.
            UiSlot.draw(graphics, GRID_X + (i % COLS) * 18 - 1, GRID_Y + (i / COLS) * 18 - 1, 0);
        }
        // Dim the contents while the tank is offline.
        if (!menu.online()) Ui.roundRect(graphics, GRID_X - 2, GRID_Y - 2, COLS * 18 + 2, ROWS * 18 + 2, 3,
                0x88060810);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        section(graphics, 10, 34, imageWidth - 20, tr("stored"), 0xFFB78CFF);
        // The smoothed count is rounded and shown against the raw capacity.
        Component used = tr("used", Math.round(fill.shown), menu.capacity());
        UiBar.label(graphics, font, used, imageWidth / 2, 52, 0xFFF1E6D0);
        Ui.text(graphics, font, tr("blocks", menu.blocks()), 12, 66, 0xFFCDBFA5);
        Ui.textRight(graphics, font, tr("draw", String.format(Locale.ROOT, "%.2f", menu.watts())),
                imageWidth - 12, 66, 0xFFCDBFA5, false);
        tip(10, 32, imageWidth - 20, 46, 0xFFB78CFF, tr("stored"), tr("stored.tip"));

        section(graphics, 10, 80, imageWidth - 20, tr("contents"), 0xFFA0937D);
        List<ItemTankMenu.Entry> entries = menu.entries();
        // Only the first 27 entries fit the grid; the rest are counted in the "more" label.
        for (int i = 0; i < Math.min(entries.size(), COLS * ROWS); i++) {
            ItemTankMenu.Entry e = entries.get(i);
            int x = GRID_X + (i % COLS) * 18, y = GRID_Y + (i / COLS) * 18;
            graphics.item(e.item(), x, y);
            // The stored count, shortened, drawn over the icon.
            Component count = Component.literal(shortCount(e.count()));
            graphics.nextStratum();
            // Right-aligned so the text ends at x + 17, just past the 16-pixel icon, and placed at
            // y + 9 in its lower half.
            Ui.textOutlined(graphics, font, count,
                    x + 17 - font.width(count), y + 9, 0xFFF1E6D0, 0xFF0E0C0A);
            tip(x - 1, y - 1, 18, 18, 0xFFB78CFF, e.item().getHoverName(),
                    tr("count", e.count()));
        }
        // Counts the kinds that are not shown: with 30 kinds and 27 shown, that is 3.
        int more = menu.kinds() - Math.min(entries.size(), COLS * ROWS);
        if (entries.isEmpty()) {
            wrapped(graphics, tr("empty"), GRID_Y + 18, COLS * 18 - 8, 0xFFCDBFA5);
        } else if (more > 0) {
            Ui.textRight(graphics, font, tr("more", more), imageWidth - 12,
                    GRID_Y + ROWS * 18 + 4, 0xFFA0937D, false);
        }

        wrapped(graphics, tr("hint"), imageHeight - 24, imageWidth - 24, 0xFFA0937D);
    }

    /**
     * Splits the text to the given width and centres every line on the panel's middle, 10 pixels
     * apart; only y and width affect placement.
     */
    private void wrapped(GuiGraphicsExtractor graphics, Component text, int y, int width, int color) {
        List<FormattedCharSequence> lines =
                font.split(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), imageWidth / 2 - font.width(lines.get(i)) / 2,
                    y + i * 10, color, false);
        }
    }

    /** Compact counts: exact below 1000, one decimal "k" below 10000, whole "k" beyond. */
    private static String shortCount(int n) {
        if (n < 1000) return Integer.toString(n);
        // 1234 gives 1.2k, and 9999 rounds up to 10.0k; from 10000 the integer division drops the
        // remainder, so 12345 gives 12k.
        if (n < 10_000) return String.format(Locale.ROOT, "%.1fk", n / 1000f);
        return (n / 1000) + "k";
    }

}
