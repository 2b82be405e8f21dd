/*
 * Draws the balance head's screen from the menu's synced slots alone. It shows a setup blueprint
 * with tier stats and a six-step checklist, a status word with a tooltip, and two shaft columns
 * showing where each car hangs and how full its tank is. A right-hand panel lists car masses,
 * speed, head water and trip energy. Scaled slot values are decoded here as tenths of a metre,
 * centimetres per second, and hundreds or thousands of joules, so the encoding and this decoding
 * must change together. Every tier lookup goes through Tier.clamp.
 */
package com.melnevex.tech.travel.waterlift.client;

import static com.melnevex.tech.travel.waterlift.BalanceMenu.FALLING_A;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.HAS_A;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.HAS_B;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.HEAD_CAP;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.HEAD_MB;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.LEN_A10;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.LEN_B10;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.LOW_KIND;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.LOW_Y;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.NATURAL;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.NEED;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.NEED_Y;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.OFFSET10;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.RUN10;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.SIDE_A;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.SIDE_B;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.SOURCES;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.SPEED_CM;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TOTAL_RAISED_KJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TOTAL_WATER_KJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TRIPS;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TRIP_BRAKE_HJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TRIP_FRICTION_HJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TRIP_RAISED_HJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.TRIP_WATER_HJ;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.WATER_A;
import static com.melnevex.tech.travel.waterlift.BalanceMenu.WATER_B;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.travel.waterlift.BalanceHeadBlockEntity;
import com.melnevex.tech.travel.waterlift.BalanceMenu;
import com.melnevex.tech.travel.waterlift.BalancePhysics;
import com.melnevex.tech.travel.waterlift.BalanceTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class BalanceScreen extends UiContainerScreen<BalanceMenu> {

    public static final int WIDTH = 236;
    public static final int HEIGHT = 196;

    /**
     * Shaft column geometry in screen pixels; carY maps a car's depth into this box, and the two
     * columns sit side by side at A_X and B_X.
     */
    private static final int SHAFT_Y = 36;
    private static final int SHAFT_H = 132;
    private static final int SHAFT_W = 16;
    private static final int A_X = 12;
    private static final int B_X = 34;
    private static final int RIGHT_X = 60;
    private static final int RIGHT_W = 166;

    /**
     * Updated with the head's water on every body draw, before the bar reads it.
     */
    private final UiValue headWater = new UiValue();

    public BalanceScreen(BalanceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, -10503937);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.balance." + key, args);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the player's locale, so 2.5 always
     * prints as 2.5.
     */
    private static String one(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private int get(int i) {
        return menu.get(i);
    }

    private BalanceTier spec() {
        // Passes the synced tier through Tier.clamp before the table lookup, as tier() does too.
        return BalanceTier.of(Tier.clamp(menu.tier()));
    }

    @Override
    protected String helpTopic() {
        return "lifts";
    }

    @Override
    protected Tier tier() {
        return Tier.clamp(menu.tier());
    }

    @Override
    protected int[] statusBand() {
        return new int[] {10, 176, 216};
    }

    @Override
    protected UiBlueprint blueprint() {
        BalanceTier t = spec();
        // Fluid may enter from each of the five listed faces; the bottom is not among them.
        UiBlueprint print = new UiBlueprint()
                .ports(UiBlueprint.Kind.FLUID, PortMode.INPUT, new UiBlueprint.Face[] {UiBlueprint.Face.LEFT,
                        UiBlueprint.Face.RIGHT, UiBlueprint.Face.BACK, UiBlueprint.Face.FRONT, UiBlueprint.Face.TOP});
        print.spec(Blueprints.label("balance_tank"), tr("litres", t.tankL()))
                .spec(Blueprints.label("balance_speed"), tr("mps", one(t.speed())))
                .spec(Blueprints.label("balance_rope"), Component.literal(t.rope() + " m"))
                .spec(Blueprints.label("balance_fill"), tr("litres_per_s", t.fillMbps()))
                .spec(Blueprints.label("balance_margin"), tr("kg", Math.round(BalancePhysics.MARGIN_KG)), -19687)
                .spec(Blueprints.label("balance_water_at"), tr("y_or_higher", get(NEED_Y)), -19687);
        // Six checklist steps, each ticked by its own bit of the SETUP slot, so any bits above bit
        // 5 are never shown.
        for (int i = 0; i < 6; i++) {
            print.step(Blueprints.step("balance_head", i), menu.setup(i));
        }
        return print.note(Blueprints.note("balance_head"));
    }

    @Override
    protected UiStatus status() {
        BalanceHeadBlockEntity.Status s = menu.status();
        Component word = tr("status." + s.key());
        // Only the two weight states put numbers in their tips: NEED, and for TOO_HEAVY also the
        // tank size, so the water needed can be set against what one tank holds.
        Component tip = switch (s) {
            case TOO_HEAVY -> tr("status.too_heavy.tip", get(NEED), spec().tankL());
            case NEEDS_WATER -> tr("status.needs_water.tip", get(NEED));
            default -> tr("status." + s.key() + ".tip");
        };
        // Moving states, READY, and the blocked or stalled pair each get a fixed colour with the
        // last flag false; every other status takes the default, which is the only case passing
        // true.
        return switch (s) {
            case RUNNING, FILLING, DRAINING -> new UiStatus(word, tip, -6560950, false);
            case READY -> new UiStatus(word, tip, -3293275, false);
            case BLOCKED, STALLED -> new UiStatus(word, tip, -45747, false);
            default -> new UiStatus(word, tip, -19687, true);
        };
    }

    /** Screen Y of a car hanging {@code below} metres down the run. */
    private int carY(double below) {
        double run = get(RUN10) / 10.0;
        // A non-positive run pins the car to the top instead of dividing by zero; otherwise depth
        // becomes a fraction of the run, clamped to 0..1.
        double t = run <= 0 ? 0 : Math.clamp(below / run, 0.0, 1.0);
        // The car travels over SHAFT_H - 24 pixels starting 8 below the shaft top: with a 20 m run
        // and a car 5 m down, t = 0.25 and Y = 36 + 8 + 27 = 71.
        return (int) Math.round(SHAFT_Y + 8 + t * (SHAFT_H - 24));
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        double run = get(RUN10) / 10.0;
        double offset = get(OFFSET10) / 10.0;
        boolean fallingA = get(FALLING_A) != 0;
        boolean moving = get(SPEED_CM) != 0;
        // Floored at 1 so the fill ratio in drawShaft never divides by zero.
        int tank = Math.max(1, spec().tankL());

        // Car A hangs offset metres down and car B the rest of the run, so one rises as the other
        // falls. Only the side marked as falling gets the arrow, and only while the speed is
        // non-zero.
        drawShaft(g, A_X, get(HAS_A) != 0, offset, get(WATER_A), tank, moving && fallingA);
        drawShaft(g, B_X, get(HAS_B) != 0, run - offset, get(WATER_B), tank, moving && !fallingA);

        // Beam across the tops of both shafts.
        g.fill(A_X - 2, SHAFT_Y - 4, B_X + SHAFT_W + 2, SHAFT_Y + 1, accent);

        headWater.update(get(HEAD_MB));
        // The bar pulses while no natural source supplies the head.
        float unsourced = get(NATURAL) == 0 ? 0.4F + 0.3F * Ui.pulse(1.4F) : 0.0F;
        // HEAD_CAP is floored at 1 so a zero capacity still gives the bar a positive maximum.
        UiBar.draw(g, RIGHT_X, 92, RIGHT_W, 7, headWater, Math.max(1, get(HEAD_CAP)),
                -10503937, false, unsourced,
                menu.status() == BalanceHeadBlockEntity.Status.FILLING, 0, 0);
    }

    /** One shaft, with its car and water if a car hangs in it. */
    private void drawShaft(GuiGraphicsExtractor g, int x, boolean car, double below, int water, int tank,
            boolean falling) {
        Ui.well(g, x, SHAFT_Y, SHAFT_W, SHAFT_H, 2);
        // Hatched floor at the foot of the shaft.
        Ui.hatch(g, x + 1, SHAFT_Y + SHAFT_H - 7, SHAFT_W - 2, 5, 0xFF5A5046, 3);
        if (!car) {
            return;
        }
        int y = carY(below);
        // Rope down the middle of the column, from the shaft top to just above the car.
        g.fill(x + SHAFT_W / 2, SHAFT_Y + 1, x + SHAFT_W / 2 + 1, y - 8, 0xFFB08A58);
        Ui.plate(g, x + 2, y - 8, SHAFT_W - 4, 5, 0xFF2A2621, false);
        // Water level in the car's tank.
        int fill = Math.round(10 * Math.min(1.0F, water / (float) tank));
        if (fill > 0) {
            g.fill(x + 3, y - 7, x + 3 + fill, y - 4, -10503937);
        }
        Ui.plate(g, x + 2, y - 2, SHAFT_W - 4, 8, falling ? -6560950 : accent, false);
        if (falling) {
            // Three shrinking rows under the car, 5, 3 and 1 pixels wide, form a small downward
            // arrow.
            for (int i = 0; i < 3; i++) {
                g.fill(x + SHAFT_W / 2 - 2 + i, y + 8 + i, x + SHAFT_W / 2 + 3 - i, y + 9 + i, -6560950);
            }
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, RIGHT_X, 32, RIGHT_W, tr("balance"), accent);
        Ui.text(g, font, tr("side_a", get(SIDE_A), get(WATER_A)), RIGHT_X, 44, -923952);
        Ui.text(g, font, tr("side_b", get(SIDE_B), get(WATER_B)), RIGHT_X, 54, -923952);
        int speed = get(SPEED_CM);
        // At rest the line shows the run length; while moving it shows SPEED_CM in metres per
        // second, so 250 shows as 2.5.
        Ui.text(g, font,
                speed == 0 ? tr("still", one(get(RUN10) / 10.0)) : tr("moving", one(speed / 100.0)),
                RIGHT_X, 64, speed == 0 ? -3293275 : -6560950);
        tip(RIGHT_X, 42, RIGHT_W, 32, accent, new Component[] {tr("balance"),
                tr("balance.tip", Math.round(BalancePhysics.MARGIN_KG)),
                tr("shafts", one(get(LEN_A10) / 10.0), one(get(LEN_B10) / 10.0), one(get(RUN10) / 10.0))});

        section(g, RIGHT_X, 76, RIGHT_W, tr("water"), -10503937);
        UiBar.label(g, font, UiUnits.millibuckets(get(HEAD_MB)), 143, 91, -923952);
        String source;
        boolean natural = get(NATURAL) != 0;
        int kind = get(LOW_KIND);
        // A natural head reports its source count. Otherwise LOW_KIND picks the message: 0 means
        // no source, 1 a pump below the needed height, and any other value a tank.
        Component inspection = natural
                ? tr("natural", get(SOURCES))
                : kind == 0 ? tr("no_source")
                        : tr(kind == 1 ? "low_pump" : "low_tank", get(LOW_Y), get(NEED_Y));
        // The ticker takes plain text, so the component is flattened here while the tooltip keeps
        // the component itself.
        source = inspection.getString();
        Ui.ticker(g, font, source, RIGHT_X, 102, RIGHT_W, natural ? -6560950 : -19687);
        tip(RIGHT_X, 88, RIGHT_W, 24, -10503937,
                new Component[] {tr("water"), tr("water.tip", get(NEED_Y)), inspection});

        section(g, RIGHT_X, 116, RIGHT_W, tr("joules"), -19687);
        joules(g, 128, "joules.water", get(TRIP_WATER_HJ), -10503937);
        joules(g, 138, "joules.raised", get(TRIP_RAISED_HJ), -923952);
        joules(g, 148, "joules.friction", get(TRIP_FRICTION_HJ), -3293275);
        joules(g, 158, "joules.brake", get(TRIP_BRAKE_HJ), -38100);
        // Lifetime totals arrive in kilojoules and are scaled by 1000 before formatting.
        tip(RIGHT_X, 126, RIGHT_W, 42, -19687, new Component[] {tr("joules"), tr("joules.tip"),
                tr("joules.total", UiUnits.joules(get(TOTAL_WATER_KJ) * 1000.0),
                        UiUnits.joules(get(TOTAL_RAISED_KJ) * 1000.0), get(TRIPS))});

        // One tooltip spans both shafts, 38 pixels from A_X to the right edge of shaft B.
        tip(A_X, SHAFT_Y, SHAFT_W * 2 + 6, SHAFT_H, accent,
                new Component[] {tr("shafts_title"), tr("shafts.tip")});
    }

    private void joules(GuiGraphicsExtractor g, int y, String key, int hundreds, int color) {
        Ui.text(g, font, tr(key), RIGHT_X, y, color);
        // Energies arrive in hundreds, so 37 becomes 3700 J and the screen can show only whole
        // hundreds.
        Ui.textRight(g, font, UiUnits.joules(hundreds * 100.0), RIGHT_X + RIGHT_W, y, color, false);
    }
}
