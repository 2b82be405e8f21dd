/*
 * Draws the blast furnace's container screen from values read off its menu on every frame.
 * drawBody feeds heat and progress into two UiValue fields, eases the shaft glow toward a
 * heat-derived target, and then paints the brick stack, the progress trail with its pour chevron,
 * and the heat bar. drawForeground adds section headers, hover tips, a countdown or build prompt,
 * the temperature and the tapped count. blueprint and status build the setup checklist and status
 * line from menu.status(). firing() is shared by the shaft flicker, the heat bar and the
 * temperature text colour.
 */
package com.melnevex.tech.machine.steel.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiTrail;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.steel.BlastFurnaceBlockEntity;
import com.melnevex.tech.machine.steel.BlastFurnaceMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Screen for the blast furnace: the charge and fuel slots, the brick stack with
 * its glowing shaft, a progress trail to the tap, and the heat gauge.
 */
public final class BlastFurnaceScreen
        extends UiContainerScreen<BlastFurnaceMenu> {
    /**
     * Layout in screen-local pixels: COL_Y is the header row, X0 to X1 the span of the stack and
     * its trail, Y the row the stack and gauge are placed around, and HEAT_X with HEAT_W the heat
     * column.
     */
    private static final int COL_Y = 34;
    private static final int X0 = 60;
    private static final int X1 = 132;
    private static final int Y = 58;
    private static final int HEAT_X = 188;
    private static final int HEAT_W = 58;

    /**
     * Both are updated with the menu's raw value at the start of drawBody, and their shown values
     * are what the trail, gauge, chevron and temperature text use.
     */
    private final UiValue heat = new UiValue();
    private final UiValue progress = new UiValue();
    /**
     * Fraction of the shaft that is lit, from 0 to 1, kept between frames so Ui.approach can move
     * it toward its target gradually.
     */
    private float glow;

    public BlastFurnaceScreen(BlastFurnaceMenu menu, Inventory inv, Component title) {
        // 0xFFFF6B2C is the same orange the trail, the heat bar and the stack tooltip use.
        super(menu, inv, title, 256, 196, 0xFFFF6B2C);
    }

    @Override
    protected String helpTopic() {
        return "ore";
    }

    @Override
    protected UiBlueprint blueprint() {
        var blue = new UiBlueprint();
        // Four setup steps, each marked done by the bit for index n in menu.setupBits().
        for (int n = 0; n < 4; n++) {
            blue.step(Blueprints.step("blast_furnace", n), Blueprints.done(menu.setupBits(), n));
        }
        // Every spec is a fixed figure except the tapped count, which is read live from the menu.
        return blue.ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, new UiBlueprint.Face[] {
                        UiBlueprint.Face.FRONT, UiBlueprint.Face.BOTTOM})
                .spec(Blueprints.label("bricks"), Component.literal(Integer.toString(23)))
                .spec(Blueprints.label("works_at"), UiUnits.celsius(1500.0))
                .spec(Blueprints.label("heats_in"), UiUnits.ticks(
                        Math.round(600.0)))
                .spec(Blueprints.label("tapped"), Component.literal(Integer.toString(menu.tapped())))
                .note(Blueprints.note("blast_furnace"));
    }

    @Override
    protected UiStatus status() {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // status without a case here stops compilation. The warning states pulse, and idle,
        // heating, working and paused do not.
        var s = switch (menu.status()) {
            case NOT_BUILT ->
                    status("not_built", 0xFFFFB319, true);
            case IDLE ->
                    status("idle", 0xFFCDBFA5, false);
            case NEEDS_IRON ->
                    status("needs_iron", 0xFFFFB319, true);
            case NEEDS_COKE ->
                    status("needs_coke", 0xFFFFB319, true);
            case NO_RECIPE ->
                    status("no_recipe", 0xFFFF4D4D, true);
            case HEATING ->
                    status("heating", 0xFFFF6B2C, false);
            case WORKING ->
                    status("working", 0xFF9BE34A, false);
            case OUTPUT_FULL ->
                    status("output_full", 0xFFFFB319, true);
            case PAUSED ->
                    status("paused", 0xFF5FB8FF, false);
        };
        return s;
    }

    private UiStatus status(String key, int color, boolean pulse) {
        // The tooltip key appends .tip and gets three arguments; needsMetal and needsCoke are
        // raised to at least 1, so a zero count shows as 1.
        return new UiStatus(Component.translatable("gui.melnevex_tech.blast_furnace.status." + key),
                Component.translatable("gui.melnevex_tech.blast_furnace.status." + key + ".tip",
                        menu.missing(), Math.max(1, menu.needsMetal()), Math.max(1, menu.needsCoke())),
                color, pulse);
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Slot 0 is the charge and slot 1 the fuel; any other slot has no example.
        if (slot.index == 0) {
            return new ItemStack(Items.IRON_INGOT, 2);
        }
        if (slot.index == 1) {
            return new ItemStack(OreContent.COKE.get());
        }
        return ItemStack.EMPTY;
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slots from 3 up get no accent. Slot 2 takes the tap's gold, and slots 0 and 1 take the
        // charge section's teal.
        if (slot.index >= 3) {
            return 0;
        }
        return slot.index == 2 ? 0xFFFFB319 : 0xFF3FD8B0;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        heat.update(menu.heat());
        progress.update(menu.progress());
        // Maps heat from 20 to 1500 onto 0 to 1: (760 - 20) / 1480 = 0.5. Values below 20 clamp to
        // 0 and values above 1500 clamp to 1.
        float target = Math.clamp((menu.heat() - 20) / 1480.0f, 0f, 1f);
        glow = Ui.approach(glow, target, 2.0f, dt);
        // The stack is drawn first so the trail and chevron paint over it.
        stack(g);

        // progress along the bottom of the stack, and a chevron where the
        // steel pours out
        UiTrail.draw(g, X0 + 1, Y + 12, X1 - X0 - 2, progress.shown,
                0xFFFF6B2C, menu.status() == BlastFurnaceBlockEntity.Status.WORKING);
        // The chevron sits just right of the stack, centred on Y + 15.
        int ax = X1 + 1;
        int ay = Y + 15;
        // Gold once the shown progress passes 0.98, dim brown otherwise, both at 90% alpha.
        int arrow = Ui.alpha(progress.shown > 0.98f ? 0xFFFFB319 : 0xFF5A5046, 0.9f);
        // Column i spans ay - 3 + i to ay + 4 - i, so the four columns are 7, 5, 3 and 1 pixels
        // tall and form a right-pointing triangle.
        for (int i = 0; i < 4; i++) {
            g.fill(ax + i, ay - 3 + i, ax + i + 1, ay + 4 - i, arrow);
        }

        // heat gauge, full at the working temperature
        UiBar.draw(g, HEAT_X + 2, Y + 8, HEAT_W - 4, 10, heat, 1500.0f,
                0xFFFF6B2C, false, 0f, firing(), 250.0f, 0);
    }

    /**
     * Draws the brick stack: courses of brick with mortar seams, each row's
     * joints offset from the one below, and a shaft down the middle that glows
     * with the furnace's heat.
     */
    private void stack(GuiGraphicsExtractor g) {
        // cx is 96, so the stack is 36 pixels wide and runs 30 rows, from y 36 down to 66.
        int cx = (X0 + X1) / 2;
        int w = 36;
        int top = Y - 22;
        int bottom = Y + 8;

        int brick = Ui.mix(0xFF6B5A4A, 0xFF9A7A5A, 0.3f);
        int mortar = 0xFF2E2620;
        // A dark frame one pixel larger on every side outlines the stack.
        g.fill(cx - w / 2 - 1, top - 1, cx + w / 2 + 1, bottom + 1, 0xFF0E0C0A);
        for (int y = top; y < bottom; y++) {
            // Each course is four rows tall; the fourth row is solid mortar and the other three
            // are brick.
            int row = (y - top) / 4;
            boolean seam = (y - top) % 4 == 3;
            g.fill(cx - w / 2, y, cx + w / 2, y + 1, seam ? mortar : brick);
            if (!seam) {
                // Vertical joints fall every 8 pixels, starting at the left edge on even courses
                // and 4 pixels in on odd ones, so joints alternate between courses.
                for (int x = cx - w / 2 + (row % 2 == 0 ? 0 : 4); x < cx + w / 2; x += 8) {
                    g.fill(x, y, x + 1, y + 1, mortar);
                }
            }
        }

        // the shaft, lit by how hot it is
        int sw = 10;
        int s0 = cx - sw / 2;
        int height = bottom - top;
        g.fill(s0, top, s0 + sw, bottom, 0xFF15130F);
        // Rows lit from the bottom: at glow 0.5 this is 15 of the 30 rows.
        int hot = Math.round(height * glow);
        for (int i = 0; i < hot; i++) {
            // t runs from 0 at the bottom toward 1 at the top, shifting the colour from pale
            // yellow through gold to orange. Math.max guards against a zero height.
            float t = (float) i / Math.max(1, height);
            int c = Ui.mix(Ui.mix(0xFFFFE0A0, 0xFFFFB319, t), 0xFFFF6B2C, t);
            // While firing, alpha wavers between 0.5 and 1.0, offset per row by i; otherwise it
            // holds at 0.6.
            float flicker = firing() ? 0.75f + 0.25f * (float) Math.sin(Ui.seconds() * 9f + i) : 0.6f;
            g.fill(s0 + 1, bottom - 1 - i, s0 + sw - 1, bottom - i, Ui.alpha(c, flicker));
        }
    }

    /**
     * True only while working or heating.
     */
    private boolean firing() {
        return menu.status() == BlastFurnaceBlockEntity.Status.WORKING
                || menu.status() == BlastFurnaceBlockEntity.Status.HEATING;
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // the charge, the tap and the stack, each with its tooltip
        section(g, X0 - 50, COL_Y, 48, Component.translatable("gui.melnevex_tech.blast_furnace.charge"),
                0xFF3FD8B0);
        section(g, X1 - 18, COL_Y, 60, Component.translatable("gui.melnevex_tech.blast_furnace.tap"), 0xFFFFB319);
        // Hover areas are slightly larger than the headers drawn above.
        tip(X0 - 52, COL_Y - 2, 50, 62, 0xFF3FD8B0,
                Component.translatable("gui.melnevex_tech.blast_furnace.charge"),
                Component.translatable("gui.melnevex_tech.blast_furnace.charge.tip"));
        tip(X1 - 18, COL_Y - 2, 60, 44, 0xFFFFB319,
                Component.translatable("gui.melnevex_tech.blast_furnace.tap"),
                Component.translatable("gui.melnevex_tech.blast_furnace.tap.tip"));
        tip(X0 - 2, COL_Y, X1 - X0 + 8, Y - COL_Y + 16, 0xFFFF6B2C,
                Component.translatable("gui.melnevex_tech.blast_furnace.stack"),
                Component.translatable("gui.melnevex_tech.blast_furnace.stack.tip"));

        // The countdown stays up whenever any progress remains, not only while working; otherwise
        // an unbuilt stack shows a pulsing prompt with the missing count.
        if (menu.status() == BlastFurnaceBlockEntity.Status.WORKING || menu.progress() > 0f) {
            Ui.textCentered(g, font, Component.literal(clock(menu.ticksLeft())),
                    (X0 + X1) / 2, Y + 20, 0xFFF1E6D0, false);
        } else if (menu.status() == BlastFurnaceBlockEntity.Status.NOT_BUILT) {
            Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.blast_furnace.build",
                    menu.missing()), (X0 + X1) / 2, Y + 20,
                    Ui.mix(0xFFCDBFA5, 0xFFFFB319, Ui.pulse(1.8f)), false);
        }

        section(g, HEAT_X, COL_Y, HEAT_W, Component.translatable("gui.melnevex_tech.blast_furnace.heat"),
                0xFFFF6B2C);
        // Uses the shown heat rather than menu.heat(), so the text agrees with the gauge.
        Ui.textScaledCentered(g, font, UiUnits.celsius(Math.round(heat.shown)),
                HEAT_X + HEAT_W / 2, Y - 10, 1.25f, firing() ? 0xFFF1E6D0 : 0xFFA0937D, false);
        Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.blast_furnace.tapped",
                menu.tapped()), HEAT_X + HEAT_W / 2, Y + 24, 0xFFCDBFA5, false);
        tip(HEAT_X - 4, COL_Y - 2, HEAT_W + 8, Y - COL_Y + 40, 0xFFFF6B2C,
                Component.translatable("gui.melnevex_tech.blast_furnace.heat"),
                Component.translatable("gui.melnevex_tech.blast_furnace.heat.tip"));

        section(g, 10, 98,
                imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    /** Ticks shown as seconds to a tenth, rounded. */
    private static String clock(long ticks) {
        // At 20 ticks a second a tenth is 2 ticks, and the +1 rounds halves up: 25 ticks gives 13
        // tenths, "1.3 s", and 24 gives "1.2 s". Locale.ROOT keeps the decimal point a dot.
        long tenths = (ticks + 1) / 2;
        return String.format(Locale.ROOT, "%d.%d s", tenths / 10, tenths % 10);
    }
}
