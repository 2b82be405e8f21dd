/*
 * A container screen for the small electronics lab. It builds one chooser button per entry of
 * Blueprint.all() and sends each click to the server as an inventory button id. Each frame it
 * reads the menu's state: selection, known blueprints, progress, chemistry, stored and drawn
 * energy and status. From that it draws bars, tooltips, example items and slot tints. Row, tooltip
 * and slot-example positions rely on a blueprint's index in Blueprint.all() matching the index the
 * menu uses for selected() and knows().
 */
package com.melnevex.tech.electronics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.SmallElectronicsLabMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SmallElectronicsLabScreen extends UiContainerScreen<SmallElectronicsLabMenu> {

    /**
     * Slot positions indexed by slot number, where [k][0] is x and [k][1] is y, as read below for
     * slots 2, 3, 6 and 13.
     */
    private static final int[][] P = SmallElectronicsLabMenu.POS;

    // Accent colour of the lab screen.
    private static final int A = 0xFF9BE34A;
    private static final String NOTE = "lab";

    // Translation under the lab's GUI key prefix.
    private static Component tr(String key, Object... args) {
        // A key such as "status.pick" resolves to "gui.melnevex_tech.lab.status.pick", with args
        // passed through to the translation.
        return Component.translatable("gui.melnevex_tech.lab." + key, args);
    }

    // ----- chooser rows (one per blueprint) -------------------------------

    @Override
    protected String helpTopic() { return "electronics_lab"; }

    @Override
    protected UiBlueprint blueprint() {
        // The panel is rebuilt from live menu values on each call. The stored-energy figure turns
        // amber when menu.supplied() is false.
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .spec(Blueprints.label("per_board"), UiUnits.ticks(100L))
                .spec(Blueprints.label("etchant"), UiUnits.ticks(80L))
                .spec(Blueprints.label("store"), net.minecraft.network.chat.Component.literal(menu.storedJoules() + " / " + menu.capacityJoules() + " J"),
                        menu.supplied() ? 0xFFF2F7FF : 0xFFFFB319)
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()), A)
                .note(Blueprints.note(NOTE));
    }

    private final List<UiButton> rows = new ArrayList<>();

    public SmallElectronicsLabScreen(SmallElectronicsLabMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 256, 232, A);
    }

    @Override
    protected void init() {
        super.init();
        // init can run again on the same screen, for example after a resize. Clearing first keeps
        // rows aligned one to one with Blueprint.all(), which drawBody's knows(i) loop depends on.
        rows.clear();
        List<Blueprint> all = Blueprint.all();
        for (int i = 0; i < all.size(); i++) {
            final int index = i;
            Blueprint b = all.get(i);
            // Rows are 16 high on an 18 pixel pitch, so row 2 sits at topPos + 76. drawForeground
            // places its tooltips with the same 40 + i * 18 offsets.
            UiButton row = addRenderableWidget(new UiButton(
                    leftPos + 8, topPos + 40 + i * 18, 94, 16,
                    tr("short." + b.id()), UiButton.Style.SECONDARY,
                    () -> A, () -> pick(index))
                    .item(b::result)
                    .selected(() -> menu.selected() == index));
            rows.add(row);
        }
    }

    private void pick(int index) {
        if (minecraft != null && minecraft.gameMode != null) {
            // The row index travels as the button id, so its meaning on the server is the same
            // blueprint index. Nothing is sent when there is no client game mode.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
        }
    }

    @Override
    protected UiStatus status() {
        // The switch covers every status constant, so a new constant fails to compile here until
        // it is given a line.
        return switch (menu.status()) {
            case NO_BLUEPRINT -> new UiStatus(tr("status.pick"), tr("status.pick.tip"), 0xFFCDBFA5, true);
            case MISSING -> new UiStatus(tr("status.missing"), tr("status.missing.tip"), 0xFFFFB319, false);
            case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
            case OUTPUT_FULL -> new UiStatus(tr("status.full"), tr("status.full.tip"), 0xFFFFB319, true);
            case ETCHING -> new UiStatus(tr("status.etching"), tr("status.etching.tip"), A, false);
        };
    }

    // ----- the world -------------------------------------------------------

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Slots 0, 1, 3, 4 and 5 always show a fixed item. Slots 2 and 6 and the player slots fall
        // through to EMPTY.
        int i = slot.index;
        if (i == 0) return new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
        if (i == 1) return new ItemStack(ElectronicsContent.ETCHANT.get());
        if (i == 3) return new ItemStack(ElectronicsContent.SALT.get());
        if (i == 4) return new ItemStack(Items.IRON_INGOT);
        if (i == 5) return new ItemStack(Items.WATER_BUCKET);
        // The chosen blueprint's bill, to the right slots only.
        int first = 7;
        int sel = menu.selected();
        List<Blueprint> all = Blueprint.all();
        // Slots 7 to 12 list the selected bill's kinds in the order parts() iterates, skipping
        // zero counts. With three kinds, slots 7, 8 and 9 get items and 10 to 12 stay empty. A
        // selection outside the list shows nothing.
        if (i >= first && i < first + 6 && sel >= 0 && sel < all.size()) {
            List<Item> kinds = new ArrayList<>();
            all.get(sel).parts().forEach((item, n) -> { if (n > 0) kinds.add(item.get()); });
            if (i - first < kinds.size()) return new ItemStack(kinds.get(i - first));
        }
        return ItemStack.EMPTY;
    }

    @Override
    protected int slotAccent(Slot slot) {
        // The checks run from the top range downward, so slot 13 and the 3 to 6 band never reach
        // the default accent.
        if (slot.index >= 14) return 0; // player — untinted
        if (slot.index == 13) return 0xFFFFB319; // salvage slot reads as the waste it is
        if (slot.index >= 3 && slot.index <= 6) return 0xFF5FB8FF; // chemistry inputs
        return A;
    }

    // ----- drawing ---------------------------------------------------------

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Rows for blueprints not yet known are disabled.
        for (int i = 0; i < rows.size(); i++) rows.get(i).active = menu.knows(i);

        // Etching progress.
        int ax = 192, ay = P[2][1] + 6;
        g.fill(ax, ay, ax + 24, ay + 4, 0xFF3A342C);
        // Fill width is round(24 * progress / 100), so progress 50 fills 12 of 24 pixels.
        g.fill(ax, ay, ax + Math.round(24f * menu.progress() / 100f), ay + 4, A);

        // Chemistry stock — read it like a tank.
        int cy = P[6][1] + 6;
        g.fill(170, cy, 216, cy + 4, 0xFF3A342C);
        // Chemistry is scaled against 80 across 46 pixels, so 40 units fills 23 pixels.
        g.fill(170, cy, 170 + Math.round(46f * menu.chemistry() / 80f), cy + 4, 0xFF5FB8FF);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        List<Blueprint> all = Blueprint.all();

        // Blueprint chooser, with a tooltip per row.
        section(g, 8, 29, 94, tr("blueprints"), A);
        for (int i = 0; i < all.size(); i++) {
            int y = 40 + i * 18;
            // Locked rows name the result but show the "locked" text instead of the bill.
            if (!menu.knows(i)) {
                tip(8, y, 94, 16, 0xFFCDBFA5,
                        all.get(i).result().getHoverName(), tr("locked"));
            } else {
                tip(8, y, 94, 16, A, all.get(i).result().getHoverName(),
                        Component.literal(bill(all.get(i), "needs")));
            }
        }

        // The etch panel shows the selected blueprint's bill; chemistry has a tooltip.
        section(g, 108, 29, 140, tr("etch"), A);
        int sel = menu.selected();
        String bill = sel >= 0 && sel < all.size()
                ? bill(all.get(sel), "parts") : tr("pick_one").getString();
        // The bill wraps at 140 pixels, but only the first two lines are drawn, at y 78 and 87.
        // Any further text is dropped.
        var lines = font.split(Component.literal(bill), 140);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), 108, 78 + i * 9, 0xFFCDBFA5, false);
        }
        section(g, 108, 96, 140, tr("chemistry"), 0xFF5FB8FF);
        tip(P[3][0] - 1, P[3][1] - 1, 54, 18, 0xFF5FB8FF,
                tr("chemistry"), tr("chemistry.tip"));

        // Scrap hopper, named like the waste it is.
        int sx = P[13][0], sy = P[13][1];
        // The label ends 5 pixels left of slot 13, and its tooltip box spans from 50 pixels left
        // of the slot across it.
        Ui.textRight(g, font, tr("salvage"), sx - 5, sy + 1, 0xFFFFB319, false);
        tip(sx - 50, sy - 1, 68, 18, 0xFFFFB319, tr("salvage"), tr("salvage.tip"));
    }

    /**
     * The list is built as "count name" entries joined with ", " and passed as the single argument
     * of the lab key. Unlike slotExample, zero counts are kept here.
     */
    private static String bill(Blueprint b, String key) {
        List<String> parts = new ArrayList<>();
        b.parts().forEach((item, n) ->
                parts.add(n + " " + new ItemStack(item.get()).getHoverName().getString()));
        return tr(key, String.join(", ", parts)).getString();
    }
}
