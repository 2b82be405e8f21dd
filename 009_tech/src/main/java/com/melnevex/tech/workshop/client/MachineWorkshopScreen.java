/*
 * Draws the client screen for the workshop menu, where slots 0–14 form the input grid and slot 15
 * holds the output. The status badge, slot tints, name note and glow are all recomputed from slot
 * contents on each call. The only stored state is the animated ready value, which drawBody eases
 * toward 1 while an output exists and toward 0 otherwise. The pips and result outline read that
 * value. note() is rebuilt both for the backdrop panel and for the text drawn over it, so the two
 * stay the same size.
 */
package com.melnevex.tech.workshop.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.tech.workshop.MachineWorkshopMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class MachineWorkshopScreen extends UiContainerScreen<MachineWorkshopMenu> {
    public static final int WIDTH = 286;
    public static final int HEIGHT = 230;
    private static final int GRID_X = 24, GRID_Y = 53, GRID_W = 90, GRID_H = 54;
    private static final int RESULT_X = 150, RESULT_Y = 71;
    private static final int NOTE_X = 176, NOTE_Y = 48, NOTE_W = 102;
    /**
     * Lies between 0 and 1 and starts at 0, so the glow fades in the first time a result appears.
     */
    private float ready;

    public MachineWorkshopScreen(MachineWorkshopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT, -12592976);
    }

    /**
     * For example, tr("result") resolves the key "gui.melnevex_tech.workshop.result".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.workshop." + key, args);
    }

    private boolean hasResult() { return menu.getSlot(15).hasItem(); }
    private boolean hasParts() {
        // Returns on the first occupied input, so an empty grid yields false.
        for (int i = 0; i < 15; i++) if (menu.getSlot(i).hasItem()) return true;
        return false;
    }

    @Override protected String helpTopic() { return "workshop"; }

    @Override
    protected UiStatus status() {
        // The output check runs first, so a filled grid that matches shows ready rather than
        // no-match. Only the no-match status passes true as its last argument.
        if (hasResult()) return new UiStatus(tr("status.ready"), tr("status.ready.tip"), -6560950, false);
        if (hasParts()) return new UiStatus(tr("status.no_match"), tr("status.no_match.tip"), -19687, true);
        return new UiStatus(tr("status.empty"), tr("status.empty.tip"), -3293275, false);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Grid slots share the surface accent and the output gets the result accent. Any other
        // slot, such as the player inventory, gets 0.
        if (slot.index < 15) return -12592976;
        return slot.index == 15 ? -19687 : 0;
    }

    private List<FormattedCharSequence> note() {
        if (!hasResult()) return List.of();
        // Wraps the output's name to 92 px (NOTE_W - 10), leaving room for the 5 px inset used
        // when the text is drawn.
        return font.split(menu.getSlot(15).getItem().getHoverName(), NOTE_W - 10);
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Ui.well(g, GRID_X - 5, GRID_Y - 5, GRID_W + 10, GRID_H + 10, 5);
        // The panel is 10 px per wrapped line plus 8, so a two-line name gives a 28 px panel.
        if (!note().isEmpty()) Ui.roundRect(g, NOTE_X, NOTE_Y, NOTE_W, note().size() * 10 + 8, 5, -14475493);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ready = Ui.approach(ready, hasResult() ? 1f : 0f, 5f, dt);
        // Three traveling diamond pips: the carry-over between surface and result.
        for (int i = 0; i < 3; i++) {
            // The pips sit 7 px apart at x 124, 131 and 138. Each is four 2 px squares spanning 4
            // px wide by 8 px tall.
            float x = 124 + i * 7, y = 79f;
            // Shifting each pip's phase by 0.9 makes the brightness travel along the row, and wave
            // stays within 0 to 1.
            float wave = 0.5f + 0.5f * (float) Math.sin(Ui.seconds() * 4f - i * 0.9);
            // The blend factor is ready times 0.45 to 1.0. With no result ready is 0, so the pips
            // keep the first colour.
            int color = Ui.mix(-15856630, -19687, ready * (0.45f + 0.55f * wave));
            Ui.fillF(g, x, y - 4, x + 2, y - 2, color);
            Ui.fillF(g, x + 2, y - 2, x + 4, y, color);
            Ui.fillF(g, x + 2, y, x + 4, y + 2, color);
            Ui.fillF(g, x, y + 2, x + 2, y + 4, color);
        }
        // Skips the outline once it has faded nearly to nothing.
        if (ready > 0.02f) {
            Ui.roundOutline(g, RESULT_X - 2, RESULT_Y - 2, 22, 22, 1,
                    Ui.alpha(-19687, ready * (0.6f + 0.4f * Ui.pulse(1.6f))));
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 19, 34, 100, tr("surface"), -12592976);
        section(g, 124, 34, 152, tr("result"), -19687);
        List<FormattedCharSequence> note = note();
        for (int i = 0; i < note.size(); i++) {
            // Lines are spaced 10 px apart, matching the panel height computed in drawBackdrop.
            g.text(font, note.get(i), NOTE_X + 5, NOTE_Y + 5 + i * 10, 0xFFF1E6D0, false);
        }
        section(g, 62, 136, 162, Component.translatable("container.inventory"), -6253699);
        tip(19, 48, 100, 64, -12592976, tr("surface"), tr("surface.tip"));
        tip(122, RESULT_Y - 2, 26, 22, -19687, tr("result"), tr("result.tip"));
    }
}
