/*
 * Draws the matter printer's container screen from values the menu syncs: index 1 is stored
 * energy, index 2 the bar's maximum, indices 4 and 5 the edit tally, and index 7 tokens in tenths.
 * drawBody advances the spin and pulse animations by dt, feeds the smoothed stored value, and
 * paints the rotating cube, the energy bar and the token pips. drawForeground adds labels, the
 * kilojoule readout and tooltip areas laid over the same regions. The kilojoule text reads
 * stored.shown, which changes only when drawBody calls update.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.reality.MatterPrinterBlockEntity;
import com.melnevex.tech.reality.MatterPrinterMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen for the matter printer: the field is drawn as a slowly spinning
 * wireframe cube, next to the stored-energy bar and a row of token pips.
 */
public final class MatterPrinterScreen extends UiContainerScreen<MatterPrinterMenu> {

    /**
     * Left edge and width of the right column, shared by the field section, the energy bar and
     * their tooltips.
     */
    private static final int RIGHT_X = 130;
    private static final int RIGHT_W = 96;
    /**
     * Cube centre in panel pixels; the size label below it is centred on the same x.
     */
    private static final int CUBE_CX = 178;
    private static final int CUBE_CY = 62;
    /**
     * Smoothed copy of menu value 1, read by both the bar and the kilojoule text.
     */
    private final UiValue stored = new UiValue();
    /**
     * Rotation angle in radians, advanced 1.6 per unit of dt while working and 0.35 otherwise.
     */
    private float spin;
    /**
     * Eases toward 1 while working and toward 0 otherwise, brightening the edges and core.
     */
    private float pulse;

    public MatterPrinterScreen(MatterPrinterMenu m, Inventory inv, Component t) {
        super(m, inv, t, 236, 236, 0xFF3FE0D0);
    }

    private static Component tr(String k, Object... a) {
        // For example, tr("status.ready") resolves to the key
        // gui.melnevex_tech.printer.status.ready.
        return Component.translatable("gui.melnevex_tech.printer." + k, a);
    }

    protected String helpTopic() {
        return "reality";
    }

    protected UiBlueprint blueprint() {
        // Must match the side used for the size label in drawForeground.
        int side = 17;
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
                        UiBlueprint.Face.FRONT, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
                        UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
                .spec(Blueprints.label("field"), Component.literal(side + " x " + side + " x " + side))
                .spec(Blueprints.label("speed"), UiUnits.rate(5.0, "edits"))
                .spec(Blueprints.label("place"), Component.translatable("gui.melnevex_tech.printer.bp.cost",
                        UiUnits.trim(8.0),
                        UiUnits.trim(4.0)))
                .spec(Blueprints.label("break"), Component.translatable("gui.melnevex_tech.printer.bp.cost",
                        UiUnits.trim(10.0),
                        UiUnits.trim(6.0)))
                .spec(Blueprints.label("draw_idle"), UiUnits.watts(1.0))
                .spec(Blueprints.label("store"), UiUnits.joules(30000.0))
                .note(Blueprints.note("printer"));
    }

    protected UiStatus status() {
        // Switch expression over the status enum with no default, so a new status constant will
        // not compile until it has a case here.
        return switch (menu.status()) {
            case WORKING -> new UiStatus(tr("status.working"), tr("status.working.tip"), 0xFF3FE0D0, false);
            case READY -> new UiStatus(tr("status.ready"), tr("status.ready.tip"), 0xFF9BE34A, false);
            case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
        };
    }

    // The first 18 slots get the accent colour, the rest none.
    protected int slotAccent(Slot s) {
        // For example, slot index 17 is tinted and index 18 is not.
        return s.index < 18 ? 0xFF3FE0D0 : 0;
    }

    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.get(1));
        boolean working = menu.status() == MatterPrinterBlockEntity.Status.WORKING;
        spin += dt * (working ? 1.6f : 0.35f);
        pulse = Ui.approach(pulse, working ? 1f : 0f, 3f, dt);

        // A slowly rotating isometric wireframe cube — the printer's holo field.
        float[][] v = new float[8][];
        // Each bit of i picks a corner coordinate: i = 5 (binary 101) gives x = 1, y = -1, z = 1.
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? -1 : 1;
            float y = (i & 2) == 0 ? -1 : 1;
            float z = (i & 4) == 0 ? -1 : 1;
            float c = (float) Math.cos(spin), s = (float) Math.sin(spin);
            // Rotates the corner about the vertical axis by spin.
            float rx = x * c - z * s;
            float rz = x * s + z * c;
            // Tilts the view by mixing depth into screen y, so the top face shows.
            float ty = y * 0.94f + rz * 0.34f;
            // One unit becomes 17 pixels; the third entry keeps rz for edge shading.
            v[i] = new float[]{CUBE_CX + rx * 17f, CUBE_CY + ty * 17f, rz};
        }
        // Each pair differs in one bit: the first four edges run along x, the next four along y,
        // the last four along z.
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) {
            float[] a = v[e[0]], b = v[e[1]];
            // Both ends at rz = 1 give depth 1 and both at -1 give 0; rotated corners reach about
            // ±1.41, so depth can run slightly outside 0..1.
            float depth = (a[2] + b[2]) / 4f + 0.5f; // nearer edges are drawn brighter
            int col = Ui.mix(0xFF0E0C0A, 0xFF3FE0D0, 0.35f + 0.5f * depth + 0.15f * pulse);
            // Seventeen dots at t = 0, 1/16 … 1 trace each edge, endpoints included.
            for (int k = 0; k <= 16; k++) {
                float t = k / 16f;
                Ui.disk(g, a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, 0.9f, col);
            }
        }
        Ui.disk(g, CUBE_CX, CUBE_CY, 3, Ui.mix(0xFF5A5046, 0xFF3FE0D0, pulse));

        // Stored energy bar; blinks while unpowered.
        UiBar.draw(g, RIGHT_X, 110, RIGHT_W, 7, stored,
                Math.max(1, menu.get(2)),
                0xFF5FB8FF, false,
                menu.status() == MatterPrinterBlockEntity.Status.NO_POWER
                        ? 0.3f + 0.3f * Ui.pulse(1.4f) : 0f, false, 0, 0);

        // Tokens (sent in tenths) as five partly filled pips.
        float tokens = menu.get(7) / 10f;
        for (int i = 0; i < 5; i++) {
            float fill = Math.clamp(tokens - i, 0f, 1f);
            Ui.disk(g, 134 + i * 9, 124, 3, 0xFF2A2621);
            if (fill > 0f) Ui.disk(g, 134 + i * 9, 124, 2.6f * fill, 0xFF3FE0D0);
        }
    }

    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 12, 30, 108, tr("store"), 0xFF3FE0D0);
        section(g, RIGHT_X, 30, RIGHT_W, tr("field"), 0xFF3FE0D0);

        int side = 17;
        Ui.textCentered(g, font, tr("size", side, side, side), CUBE_CX, 88, 0xFFCDBFA5, false);

        Ui.text(g, font, tr("stored"), RIGHT_X, 99, 0xFFCDBFA5);
        Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.unit.kilojoules",
                String.format(Locale.ROOT, "%.1f", stored.shown / 1000f)), 226, 99, 0xFFF1E6D0, false);
        Ui.textRight(g, font, tr("rate"), 226, 120, 0xFFA0937D, false);

        // Edit tally.
        Component tally = tr("tally", menu.get(4),
                menu.get(5));
        Ui.text(g, font, tally, 12, 104, 0xFFA0937D);

        // Wraps the hint to 108 pixels and draws at most two lines, at y 115 and 125.
        List<FormattedCharSequence> how = font.split(tr("how"), 108);
        for (int i = 0; i < Math.min(2, how.size()); i++) {
            g.text(font, how.get(i), 12, 115 + i * 10, 0xFF3FE0D0, false);
        }

        // Hover areas cover the sections and rows drawn above.
        tip(12, 44, 108, 54, 0xFF3FE0D0, tr("store"), tr("store.tip"));
        tip(RIGHT_X, 40, RIGHT_W, 56, 0xFF3FE0D0, tr("field"), tr("field.tip"));
        tip(RIGHT_X, 96, RIGHT_W, 22, 0xFF5FB8FF, tr("stored"), tr("stored.tip"));
        tip(RIGHT_X, 117, RIGHT_W, 12, 0xFF3FE0D0, tr("rate"), tr("rate.tip"));
        tip(12, 113, 108, 22, 0xFF3FE0D0, tr("how"), tr("how.tip"));
    }
}
