/*
 * Draws the coal generator's screen from menu sync data alone. Each frame drawBody eases the burn
 * fraction, stored joules and output watts through UiValue fields and eases a load fraction, then
 * paints flow links, the fuel ring, the load dial, the store bar and sparks. drawForeground then
 * adds the column labels, countdowns and tooltips over them. Output watts are millivolts times
 * milliamps, and fuel time adds the held burn to the slot stack's ticks. Store countdowns assume
 * the burn yields the full MAX_WATTS cap, and sparks and the eased load persist in fields across
 * frames, advanced by dt.
 */
package com.melnevex.tech.electricity.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.CoalGeneratorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The coal generator: a fuel ring for the burn, a dial for the output
 *  against the cap, and a bar for the internal store, joined by flow links. */
public final class CoalGeneratorScreen extends UiContainerScreen<CoalGeneratorMenu> {
    /**
     * Top y of the three column headers; the labels and the store bar are placed at fixed offsets
     * below it.
     */
    private static final int COL_Y = 34;
    private static final float FUEL_CX = 36, FUEL_CY = 62;
    /**
     * Inner and outer radii of the dial arc; its quarter tick dots sit 2.5 px outside DIAL_R1.
     */
    private static final float DIAL_CX = 112, DIAL_CY = 78, DIAL_R0 = 21, DIAL_R1 = 25;
    private static final int STORE_X = 160, STORE_W = 54;
    /**
     * Caps the load fraction and is taken as the burn's full output when working out spare power
     * and charge time.
     */
    private static final float MAX_WATTS = 96f; // 24 V at 4 A

    private final UiValue burn = new UiValue();
    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();
    private final List<Spark> sparks = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Fractional spark count carried between frames: it grows by 7 per second of dt, and each
     * whole unit spawns one spark, so at dt 0.05 a spark appears about every third frame.
     */
    private float sparkDebt;
    /**
     * Eased fraction of output against MAX_WATTS, from 0 to 1, shared by the dial arc, tick dots
     * and load percentage.
     */
    private float load;

    public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 196, 0xFFFF6B2C);
    }

    /** Instantaneous electrical output in watts, from the sync data alone. */
    private float outputWatts() {
        // The product is taken in float and scaled by 1e6, so 24000 mV at 4000 mA gives 96 W.
        return menu.millivolts() * (float) menu.milliamps() / 1_000_000f;
    }

    private boolean supplying() {
        // Any positive current counts as supplying, whether it comes from the burn or from the
        // store.
        return menu.milliamps() > 0;
    }

    /** Ticks of energy the inserted fuel still holds (held plus unburnt stock). */
    private long fuelTicksLeft() {
        ItemStack stack = menu.fuelStack();
        // The long cast keeps the product from overflowing int; for example 500 held ticks plus 3
        // items of 1600 ticks each gives 5300.
        return menu.fuel() + (long) CoalGeneratorBlockEntity.fuelTicks(stack) * stack.getCount();
    }

    @Override
    protected String helpTopic() {
        return "power";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        // Read from a fresh coal stack so the spec follows the block entity's own fuel values.
        int perCoal = CoalGeneratorBlockEntity.fuelTicks(new ItemStack(Items.COAL));
        return new UiBlueprint()
            .ports(UiBlueprint.Kind.POWER, PortMode.OUTPUT, all)
            .ports(UiBlueprint.Kind.ITEM, PortMode.INPUT, all)
            .spec(Blueprints.label("max_output"), UiUnits.watts(MAX_WATTS))
            .spec(Blueprints.label("voltage"), UiUnits.volts(24))
            .spec(Blueprints.label("current"), UiUnits.amps(menu.milliamps() / 1000.0), 0xFF9BE34A)
            .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
            .spec(Blueprints.label("per_coal"), UiUnits.joules(MAX_WATTS * perCoal / 20.0))
            .spec(Blueprints.label("burns"), UiUnits.ticks(perCoal))
            .note(Blueprints.note("generator"));
    }

    @Override
    protected UiStatus status() {
        // The order matters: current without a burn means the store is feeding the line, so
        // reserve must be tested before the plain supplying case; only reserve and no_fuel raise
        // an alert.
        if (supplying() && !menu.burning()) {
            return status("reserve", 0xFF5FB8FF, true);       // running on stored charge
        }
        if (supplying()) {
            return status("supplying", 0xFF9BE34A, false);    // output on the line
        }
        if (menu.burning()) {
            return status("charging", 0xFFFF6B2C, false);     // feeding the store
        }
        if (menu.storedJoules() > 0 || fuelTicksLeft() > 0) {
            return status("standby", 0xFFCDBFA5, false);      // nothing pulling power
        }
        return status("no_fuel", 0xFFFF4D4D, true);
    }

    /**
     * The key builds both the title and its tooltip translation key.
     */
    private static UiStatus status(String key, int color, boolean alert) {
        return new UiStatus(
            Component.translatable("gui.melnevex_tech.status." + key),
            Component.translatable("gui.melnevex_tech.status." + key + ".tip"),
            color, alert);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Only slot 0 gets an accent; every other slot gets 0.
        return slot.index == 0 ? 0xFFFF6B2C : 0;
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        return slot.index == 0 ? new ItemStack(Items.COAL) : ItemStack.EMPTY;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A fuelTotal of 0 would divide by zero, so the burn fraction is forced to 0 then.
        burn.update(menu.fuelTotal() == 0 ? 0f : (float) menu.fuel() / menu.fuelTotal());
        stored.update(menu.storedJoules());
        watts.update(outputWatts());
        // The target is clamped output over the cap, eased at rate 6 by frame time; 48 W aims at
        // 0.5.
        load = Ui.approach(load, Math.clamp(outputWatts() / MAX_WATTS, 0f, 1f), 6f, dt);
        // The links are drawn first so the ring, dial and bar paint over them, and the sparks are
        // drawn last so they sit on top.
        flows(g);
        fuelRing(g);
        dial(g);
        store(g);
        sparks(g);
    }

    /* ── Live flow links: fuel burns out, store charges in ── */

    private void flows(GuiGraphicsExtractor g) {
        boolean burning = menu.burning();
        float fuelOut = outputWatts();
        // Burn link from the fuel ring to the dial.
        link(g, 53, 62, 84, 66, 0xFFFF6B2C, burning ? 1 : 0);
        // Store link: flows in while the burn has output to spare and the
        // store has room, flows out while running on reserve.
        int storeDir = burning && fuelOut < MAX_WATTS - 0.5f
            && menu.storedJoules() < menu.capacityJoules() ? 1
            : !burning && supplying() ? -1 : 0;
        link(g, 140, 66, STORE_X - 4, 55, 0xFF5FB8FF, storeDir);
    }

    /** A faint dotted guide between two points, with dots drifting along it
     *  while {@code direction} is ±1 (0 = quiet). */
    private void link(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color, int direction) {
        // i runs 0 to 18 inclusive, so 19 faint one-pixel dots mark the guide.
        int steps = 18;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            Ui.fillF(g, x0 + (x1 - x0) * t - 0.5f, y0 + (y1 - y0) * t - 0.5f,
                x0 + (x1 - x0) * t + 0.5f, y0 + (y1 - y0) * t + 0.5f,
                Ui.alpha(color, 0.22f));
        }
        if (direction == 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Three dots a third of the path apart move at 0.9 path lengths per second, wrapping
            // at 1; a negative direction mirrors them to run backwards.
            float t = (Ui.seconds() * 0.9f + i / 3f) % 1f;
            if (direction < 0) {
                t = 1f - t;
            }
            float x = x0 + (x1 - x0) * t, y = y0 + (y1 - y0) * t;
            // Alpha reaches full at t = 0.2 and stays full up to 0.8; at t = 0.1 it is 0.5.
            float edge = Math.min(t, 1f - t) * 5f; // fade at both ends
            Ui.disk(g, x, y, 1.3f, Ui.alpha(Ui.shade(color, 1.4f), Math.min(1f, edge)));
        }
    }

    /** The fuel ring: an arc for the burn left in the current item, with a
     *  pulsing outer ring once no fuel is left. */
    private void fuelRing(GuiGraphicsExtractor g) {
        boolean burning = menu.burning();
        // Uses total fuel left, so the warning ring pulses only when both the held burn and the
        // slot stock are gone.
        boolean empty = fuelTicksLeft() == 0;
        float r0 = 12.5f, r1 = 15f;
        Ui.ring(g, FUEL_CX, FUEL_CY, r0, r1, 0xFF1A1410);
        // The clamp keeps the arc within one full turn from the top, whatever the smoothed value
        // holds.
        float frac = Math.clamp(burn.shown, 0f, 1f);
        double top = -Math.PI / 2, curve = Math.PI * 2;
        if (frac > 0) {
            int hot = burning ? 0xFFFFE0A0 : Ui.shade(0xFFFF6B2C, 0.8f); // brighter while burning
            Ui.arcGradient(g, FUEL_CX, FUEL_CY, r0, r1, top, top + curve * frac, Ui.shade(0xFFFF6B2C, 0.75f), hot);
        }
        if (empty) {
            float p = Ui.pulse(1.8f);
            Ui.ring(g, FUEL_CX, FUEL_CY, r1 + 1f, r1 + 2f, Ui.alpha(0xFFFF6B2C, 0.25f + 0.45f * p));
        }
    }

    /** The load dial: a half-circle arc for the output against the cap,
     *  tick dots at each quarter, and a baseline beneath it. */
    private void dial(GuiGraphicsExtractor g) {
        // With screen y growing downward, angles from π to 2π have negative sine, so this half arc
        // sits above the centre.
        double from = Math.PI, to = Math.PI * 2;
        Ui.arc(g, DIAL_CX, DIAL_CY, DIAL_R0, DIAL_R1, from, to, 0xFF141B22);
        // Skips a near-invisible arc while the load eases down toward zero.
        if (load > 0.002f) {
            Ui.arcGradient(g, DIAL_CX, DIAL_CY, DIAL_R0, DIAL_R1, from, from + Math.PI * load, Ui.shade(0xFF9BE34A, 0.7f), Ui.mix(0xFF9BE34A, 0xFFFFB319, load));
        }
        for (int i = 0; i <= 4; i++) {
            double a = from + Math.PI * i / 4;
            float cx = DIAL_CX + (float) Math.cos(a) * (DIAL_R1 + 2.5f);
            float cy = DIAL_CY + (float) Math.sin(a) * (DIAL_R1 + 2.5f);
            // A tick lights once the load reaches its quarter; load 0.5 lights ticks 0, 1 and 2,
            // and the 0.01 margin lights a tick the easing has nearly reached.
            Ui.disk(g, cx, cy, 0.8f, i / 4f <= load + 0.01f ? 0xFFCDBFA5 : 0xFF5A5046);
        }
        Ui.fillF(g, DIAL_CX - DIAL_R0 - 6, DIAL_CY, DIAL_CX + DIAL_R0 + 6, DIAL_CY + 1, Ui.alpha(0xFF0E0C0A, 0.8f));
    }

    /** The charge bar, pulsing when empty and idle, and marked as charging
     *  while the burn fills it. */
    private void store(GuiGraphicsExtractor g) {
        // At least 1, so a zero capacity never reaches the bar as its scale.
        int capacity = Math.max(1, menu.capacityJoules());
        boolean emptyStore = menu.storedJoules() == 0;
        // The low pulse shows only while the store is empty and nothing is burning to refill it.
        float low = emptyStore && !menu.burning() ? 0.30f + 0.30f * Ui.pulse(1.6f) : 0f;
        boolean charging = menu.burning() && menu.storedJoules() < menu.capacityJoules();
        UiBar.draw(g, STORE_X, COL_Y + 16, STORE_W, 11, stored, capacity, 0xFF5FB8FF,
            false, low, charging, capacity / 4f, 0);
    }

    /* ── Sparks rising off the burning coal ── */

    private void sparks(GuiGraphicsExtractor g) {
        if (menu.burning()) {
            // On average 7 sparks per second while the fuel burns.
            sparkDebt += dt * 7f;
            while (sparkDebt >= 1f) {
                sparkDebt -= 1f;
                Spark s = new Spark();
                // Spawns within 6 px either side of the ring centre and 6 px above it, rising at
                // 10 to 24 px/s with a small sideways drift.
                s.x = FUEL_CX + (random.nextFloat() - 0.5f) * 12f;
                s.y = FUEL_CY - 6f;
                s.vx = (random.nextFloat() - 0.5f) * 8f;
                s.vy = -10f - random.nextFloat() * 14f;
                // Life is 0.6 to 1.3 s; max keeps the start value so the fade ratio can be worked
                // out.
                s.max = s.life = 0.6f + random.nextFloat() * 0.7f;
                sparks.add(s);
            }
        } else {
            // Drops the leftover fraction so the next burn starts counting from zero.
            sparkDebt = 0f;
        }
        // Walks backwards so remove(i) skips no element; sparks already alive keep updating after
        // the burn stops and die out on their own.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.life -= dt;
            if (s.life <= 0) {
                sparks.remove(i);
            } else {
                s.x += s.vx * dt;
                s.y += s.vy * dt;
                s.vx += (random.nextFloat() - 0.5f) * 30f * dt;
                // a falls from 1 to 0 over the spark's life and drives its colour mix, size and
                // alpha together.
                float a = s.life / s.max;
                int color = Ui.mix(0xFFFF6B2C, 0xFFFFE0A0, a);
                Ui.disk(g, s.x, s.y, 0.6f + 0.4f * a, Ui.alpha(color, a));
            }
        }
    }

    private static final class Spark {
        float x, y, vx, vy, life, max;
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        fuelLabels(g);
        outputLabels(g);
        storeLabels(g);
        section(g, 10, 98, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    private void fuelLabels(GuiGraphicsExtractor g) {
        section(g, 10, COL_Y, 48, Component.translatable("gui.melnevex_tech.generator.fuel"), 0xFFFF6B2C);
        long ticks = fuelTicksLeft();
        int y = COL_Y + 48;
        // At zero ticks the countdown is replaced by a pulsing prompt to add coal.
        if (ticks > 0) {
            // Time left on the held burn plus the unburnt stock.
            Ui.textCentered(g, font, Component.literal(clock(ticks)), (int) FUEL_CX, y,
                menu.burning() ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        } else {
            Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.generator.add_coal"),
                (int) FUEL_CX, y, Ui.mix(0xFFCDBFA5, 0xFFFF6B2C, Ui.pulse(1.8f)), false);
        }
        tip(8, COL_Y - 2, 54, 64, 0xFFFF6B2C,
            Component.translatable("gui.melnevex_tech.generator.fuel"),
            Component.translatable("gui.melnevex_tech.generator.fuel.tip"),
            Component.translatable("gui.melnevex_tech.generator.fuel.time_tip"));
    }

    private void outputLabels(GuiGraphicsExtractor g) {
        section(g, 80, COL_Y, 64, Component.translatable("gui.melnevex_tech.generator.output"), 0xFF9BE34A);
        // Uses the eased watts, shown with one decimal below 10 and as a whole number from 10 up.
        Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
        Ui.textScaledCentered(g, font, w, DIAL_CX, COL_Y + 31, 1.5f,
            supplying() ? 0xFFF1E6D0 : 0xFFA0937D, false);
        Component va = Component.translatable("gui.melnevex_tech.generator.volts_amps",
            String.format(Locale.ROOT, "%.1f", menu.millivolts() / 1000.0),
            String.format(Locale.ROOT, "%.2f", menu.milliamps() / 1000.0));
        Ui.textCentered(g, font, va, (int) DIAL_CX, COL_Y + 50, 0xFFCDBFA5, false);
        // The rounded load percentage appears only in the output tooltip.
        Component percent = Component.translatable("gui.melnevex_tech.generator.load",
            Math.round(load * 100));
        tip(76, COL_Y - 2, 72, 64, 0xFF9BE34A,
            Component.translatable("gui.melnevex_tech.generator.output"),
            Component.translatable("gui.melnevex_tech.generator.output.tip"),
            percent);
    }

    private void storeLabels(GuiGraphicsExtractor g) {
        int cx = STORE_X + STORE_W / 2;
        section(g, STORE_X, COL_Y, STORE_W, Component.translatable("gui.melnevex_tech.generator.stored"), 0xFF5FB8FF);
        // Shows the eased stored value rounded, against the raw capacity.
        Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
            Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, cx, COL_Y + 18, 0xFFF1E6D0);
        // Countdown to a full store while charging, or to an empty one while
        // running on reserve.
        Eta eta = storeEta();
        if (eta != null) {
            Ui.textCentered(g, font, Component.translatable(eta.key()),
                cx, COL_Y + 33, 0xFFA0937D, false);
            Ui.textCentered(g, font, Component.literal(clock(eta.ticks())),
                cx, COL_Y + 44, 0xFFCDBFA5, false);
        }
        tip(STORE_X - 4, COL_Y - 2, STORE_W + 8, 64, 0xFF5FB8FF,
            Component.translatable("gui.melnevex_tech.generator.stored"),
            Component.translatable("gui.melnevex_tech.generator.stored.tip"));
    }

    /** Label key and remaining ticks of the store's countdown; null when
     *  there is none to show. */
    private record Eta(String key, long ticks) {}

    /**
     * Charging branch: ticks are the missing joules over the spare watts times 20; with capacity
     * 10000 J, 4000 J stored and 36 W out, spare is 60 W, giving 100 s or 2000 ticks. Reserve
     * branch: stored joules over output times 20. A full store while burning falls through both
     * branches and returns null.
     */
    private Eta storeEta() {
        float storedJ = menu.storedJoules(), capacity = menu.capacityJoules();
        float out = outputWatts();
        if (menu.burning() && storedJ < capacity) {
            float surplus = MAX_WATTS - out;
            // Near-zero spare power would give an endless countdown, so none is shown.
            if (surplus <= 0.01f) {
                return null;
            }
            return new Eta("gui.melnevex_tech.generator.full_in",
                (long) Math.round((capacity - storedJ) / surplus * 20f));
        }
        if (!menu.burning() && out > 0.01f && storedJ > 0) {
            return new Eta("gui.melnevex_tech.generator.lasts",
                (long) Math.round(storedJ / out * 20f));
        }
        return null;
    }

    /** Grouped hh:mm:ss for a tick count (20 ticks per second). */
    private static String clock(long ticks) {
        // Rounds up to whole seconds, so 21 ticks shows 2 s and 3725 s shows 01:02:05.
        long seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static String number(float value) {
        // For example 9.46 gives 9.5 and 12.6 gives 13.
        return value >= 10f ? Integer.toString(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }
}
