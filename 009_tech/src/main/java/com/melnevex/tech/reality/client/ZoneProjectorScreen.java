/*
 * Draws the zone projector's container screen from synced menu values: index 1 is stored energy, 2
 * the bar maximum, 4 the radius, 5 the growth level, 6 and 7 the two rule flags, and 8 the power
 * draw in tenths of a watt. drawBody eases glow toward the projecting state and paints a map
 * square sized by the radius, a scan ring, growth pips, two rule plates and the storage bar.
 * drawForeground writes matching readouts and tooltip areas at the same rows. The blueprint also
 * reads index 8, so its draw spec shows the current figure.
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
import com.melnevex.tech.reality.ZoneProjectorBlockEntity;
import com.melnevex.tech.reality.ZoneProjectorMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the Zone Projector: a top-down map of the zone, growth pips,
 * the two rule plates, the storage bar and the power draw readout.
 */
public final class ZoneProjectorScreen extends UiContainerScreen<ZoneProjectorMenu> {

    public static final int WIDTH = 236;
    public static final int HEIGHT = 180;

    // ── Layout ──────────────────────────────────────────────────────────────
    private static final int MAP_CX = 52;
    /**
     * (52, 88) is the centre of the map well drawn at 8, 44 with size 88 x 88.
     */
    private static final int MAP_CY = 88;

    /**
     * Right column spans x 104 to 226.
     */
    private static final int RULES_X = 104;
    private static final int RULES_W = 122;

    private static final int ROW = 24;
    private static final int ROW_Y = 40;
    /**
     * Smoothed stored energy and power draw; the bar and the watts readout use their shown values.
     */
    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();
    /**
     * 0 when not projecting, 1 when projecting, eased between.
     */
    private float glow;

    public ZoneProjectorScreen(ZoneProjectorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFFB78CFF);
    }

    private static Component tr(String k, Object... a) {
        // For example, tr("off") resolves to gui.melnevex_tech.zone.off.
        return Component.translatable("gui.melnevex_tech.zone." + k, a);
    }

    protected String helpTopic() {
        return "reality";
    }

    protected UiBlueprint blueprint() {
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
                .spec(Blueprints.label("reach"),
                        Component.literal("4-16"))
                .spec(Blueprints.label("growth"),
                        Component.literal("x1-x5"))
                .spec(Blueprints.label("store"),
                        UiUnits.joules(20000.0))
                .spec(Blueprints.label("draw"),
                        UiUnits.watts(menu.get(8) / 10.0), 0xFF9BE34A)
                .note(Blueprints.note("zone"));
    }

    protected UiStatus status() {
        return switch (menu.status()) {
            // Exhaustive switch expression over the status enum, with no default branch.
            case PROJECTING -> new UiStatus(tr("status.projecting"), tr("status.projecting.tip"), 0xFFB78CFF, false);
            case OFF -> new UiStatus(tr("status.off"), tr("status.off.tip"), 0xFFCDBFA5, false);
            case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
        };
    }

    // ── Body ────────────────────────────────────────────────────────────────
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.get(1));
        // Value 8 arrives in tenths, so it is divided by 10 before smoothing.
        watts.update(menu.get(8) / 10.0f);
        boolean on = menu.status() == ZoneProjectorBlockEntity.Status.PROJECTING;
        glow = Ui.approach(glow, on ? 1f : 0f, 2.5f, dt);

        // ── Minimap ward ────────────────────────────────────────────────────
        int radius = menu.get(4);
        // Radius 4 gives a half-size of 18 (a 36-pixel square); radius 16 gives 42, so the square
        // spans x 10 to 94 inside the 8 to 96 well.
        int half = 10 + radius * 2;
        // Zone colour is green while growth is above zero, violet otherwise.
        int page = menu.get(5) > 0 ? 0xFF9BE34A : 0xFFB78CFF;

        // Map panel.
        Ui.well(g, 8, 44, 88, 88, 2);
        // Region field; brighter when projecting.
        g.fill(MAP_CX - half, MAP_CY - half, MAP_CX + half, MAP_CY + half,
                Ui.alpha(page, 0.10f + 0.16f * glow));
        Ui.hatch(g, MAP_CX - half, MAP_CY - half, half * 2, half * 2,
                Ui.alpha(page, 0.10f + 0.12f * glow), 5);
        Ui.roundOutline(g, MAP_CX - half, MAP_CY - half, half * 2, half * 2, 0,
                Ui.alpha(page, 0.5f + 0.4f * glow));

        // Expanding scan ring when live.
        if (on) {
            // A sawtooth from 0 to 1 over each 2 units of Ui.seconds(); the ring grows to 1.1
            // times half and fades out as t nears 1.
            float t = (Ui.seconds() % 2f) / 2f;
            Ui.ring(g, MAP_CX, MAP_CY, t * half * 1.1f, t * half * 1.1f + 1.2f,
                    Ui.alpha(page, 0.6f * (1f - t)));
        }
        // Emitter core.
        Ui.disk(g, MAP_CX, MAP_CY, 4, Ui.mix(0xFF5A5046, page, glow));

        // Growth pips.
        int growth = menu.get(5);
        int gx = 190;
        for (int i = 0; i < 4; i++) {
            g.fill(gx + i * 9, 67, gx + i * 9 + 7, 77, 0xFF0E0C0A);
            g.fill(gx + i * 9 + 1, 68, gx + i * 9 + 6, 76, i < growth ? 0xFF9BE34A : 0xFF1C1915);
        }

        // ── Rule plates ─────────────────────────────────────────────────────
        rulePlate(g, 88, menu.get(6) != 0, 0xFFFFB319);
        rulePlate(g, 112, menu.get(7) != 0, 0xFF5FB8FF);

        // ── Storage bar ─────────────────────────────────────────────────────
        UiBar.draw(g, RULES_X, 148, RULES_W, 6, stored,
                Math.max(1, menu.get(2)),
                0xFF5FB8FF, false,
                menu.status() == ZoneProjectorBlockEntity.Status.NO_POWER ? 1f : 0f, false, 0, 0);
    }

    /**
     * A 34 x 12 dark frame at x 190 with a coloured or dark inner fill; the on/off text is centred
     * at right - 19 = 207, the plate's middle.
     */
    private void rulePlate(GuiGraphicsExtractor g, int y, boolean on, int color) {
        int x = 190;
        g.fill(x, y + 3, x + 34, y + 15, 0xFF0E0C0A);
        g.fill(x + 1, y + 4, x + 33, y + 14, on ? color : 0xFF1C1915);
    }

    // ── Foreground ───────────────────────────────────────────────────────────
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 10, 30, 84, tr("zone"), 0xFFB78CFF);
        section(g, RULES_X, 30, RULES_W, tr("rules"), 0xFFB78CFF);

        int radius = menu.get(4);
        // Radius 4 gives a side of 9 blocks: the radius on each side of the centre block.
        int side = 2 * radius + 1;
        // Placed at y 138, under the map well.
        Ui.textCentered(g, font, tr("size", side, side, side), MAP_CX, 26 + 112, 0xFFCDBFA5, false);

        // Rule readouts.
        int x = RULES_X, right = RULES_X + RULES_W;
        Ui.text(g, font, tr("radius"), x, 45, 0xFFCDBFA5);
        Ui.textRight(g, font, Component.literal(Integer.toString(radius)), right - 2, 45, 0xFFF1E6D0, false);

        Ui.text(g, font, tr("growth"), x, 69, 0xFFCDBFA5);
        int growth = menu.get(5);
        // Growth 0 reads "off"; otherwise the multiplier is growth + 1, so growth 1 shows x2.
        Ui.textRight(g, font, growth == 0 ? tr("off") : Component.literal("x" + (growth + 1)),
                right - 40, 69, growth > 0 ? 0xFF9BE34A : 0xFFA0937D, false);

        boolean clear = menu.get(6) != 0;
        boolean lowG = menu.get(7) != 0;
        Ui.text(g, font, tr("no_spawns"), x, 93, 0xFFCDBFA5);
        // Dark text when the rule is on, so it stays readable on the lit plate.
        Ui.textCentered(g, font, tr(clear ? "on" : "off"), right - 19, 93,
                clear ? 0xFF0E0C0A : 0xFFA0937D, false);

        Ui.text(g, font, tr("low_gravity"), x, 117, 0xFFCDBFA5);
        Ui.textCentered(g, font, tr(lowG ? "on" : "off"), right - 19, 117,
                lowG ? 0xFF0E0C0A : 0xFFA0937D, false);

        Ui.text(g, font, tr("draw"), x, 137, 0xFFCDBFA5);
        Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.unit.watts",
                String.format(Locale.ROOT, "%.1f", watts.shown)), right, 137,
                watts.shown > 0.05f ? 0xFFF1E6D0 : 0xFFA0937D, false);

        // Blurb.
        Ui.text(g, font, tr("how"), 10, 162, 0xFFB78CFF);

        // ── Tooltips ────────────────────────────────────────────────────────
        tip(10, 40, 84, 104, 0xFFB78CFF, tr("zone"), tr("zone.tip"));
        // Rule tooltips are 24-pixel rows starting at y 40, covering the readouts at 45, 69, 93
        // and 117.
        tip(x, 40, RULES_W, 24, 0xFFB78CFF, tr("radius"), tr("radius.tip"));
        tip(x, 64, RULES_W, 24, 0xFF9BE34A, tr("growth"), tr("growth.tip"));
        tip(x, 88, RULES_W, 24, 0xFFFFB319, tr("no_spawns"), tr("no_spawns.tip"));
        tip(x, 112, RULES_W, 24, 0xFF5FB8FF, tr("low_gravity"), tr("low_gravity.tip"));
        tip(x, 134, RULES_W, 22, 0xFF5FB8FF, tr("draw"), tr("draw.tip"));
        tip(10, 160, 216, 12, 0xFFB78CFF, tr("how"), tr("how.tip"));
    }
}
