/*
 * Draws the Hull Controller container screen for all three controller kinds, picking its base
 * color, spec lines, number rows and room picture from the menu's kind. Every value it shows comes
 * from the menu's getters. The four extra(n) slots mean different things per kind: water left,
 * life support and drained for habitats; phase, receiver litres, water left and cycles for
 * airlocks; target pressure in hundredths, flag bits, seconds left and step for chambers. drawBody
 * feeds the two smoothed UiValue fields. drawForeground reads inside.shown, so the pressure text
 * shows whatever the latest drawBody update left there.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.pressure.ChamberProgram;
import com.melnevex.tech.pressure.GasCylinderItem;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.GasText;
import com.melnevex.tech.pressure.HullControllerBlock;
import com.melnevex.tech.pressure.HullControllerBlockEntity;
import com.melnevex.tech.pressure.HullControllerMenu;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.tier.TierStat;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Hull Controller screen, one class for all three kinds. It reads the menu's
 * {@code kind()} and shows the rows and the room view that kind needs.
 */
public final class HullControllerScreen extends UiContainerScreen<HullControllerMenu> {

    /**
     * Smoothed displays of stored energy and room pressure, updated from the menu on every
     * drawBody call rather than jumping straight to each synced value.
     */
    private final UiValue stored = new UiValue();
    private final UiValue inside = new UiValue();

    public HullControllerScreen(HullControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 256, 206, baseColor(menu.kind()));
    }

    /**
     * Base tint handed to the superclass constructor. The switch covers all three kinds, so adding
     * a kind without a color here fails to compile.
     */
    private static int baseColor(HullControllerBlock.Kind kind) {
        return switch (kind) {
            case HABITAT -> 0xFF3FD8B0;
            case AIRLOCK -> 0xFF5FB8FF;                 // sky
            case CHAMBER -> 0xFFFFB319;                 // warm
        };
    }

    private HullControllerBlock.Kind kind() { return menu.kind(); }

    /**
     * Prefixes every key with the hull translation namespace, so tr("status.idle") looks up
     * gui.melnevex_tech.hull.status.idle.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.hull." + key, args);
    }

    @Override
    protected String helpTopic() { return "pressure"; }

    @Override
    protected UiBlueprint blueprint() {
        // Ports are the same for every kind: power in at the back, items both ways on the four
        // sides, and data both ways on every face. Only the spec lines after the switch differ.
        UiBlueprint bp = new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
                        UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values());
        switch (kind()) {
            case HABITAT -> bp
                    .spec(Blueprints.label("hull_max"), Component.literal(Integer.toString(512)))
                    .spec(Blueprints.label("pumps"), UiUnits.watts(400.0))
                    .spec(Blueprints.label("life_support"), Component.translatable(
                            "gui.melnevex_tech.hull.life_support_rule",
                            TierStat.number(5.0),
                            TierStat.number(0.25)));
            case AIRLOCK -> bp
                    .spec(Blueprints.label("hull_max"), Component.literal(Integer.toString(16)))
                    .spec(Blueprints.label("pumps"), UiUnits.watts(400.0));
            case CHAMBER -> bp
                    .spec(Blueprints.label("hull_max"), Component.literal(Integer.toString(27)))
                    .spec(Blueprints.label("compressor"), UiUnits.watts(100.0))
                    .spec(Blueprints.label("chamber_max"), UiUnits.atmospheres(6.0));
        }
        // The energy store spec is read from the menu rather than fixed, so it follows the
        // controller's actual capacity.
        return bp.spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .note(Blueprints.note(kind().id()));
    }

    @Override
    protected UiStatus status() {
        HullControllerBlockEntity.Status s = menu.status();
        // The switch must name every Status constant, since a switch expression over an enum fails
        // to compile if any case is missing.
        int color = switch (s) {
            case HOLDING, TREATING -> 0xFF9BE34A;
            case DRAINING, PRESSURIZING, DECOMPRESSING -> 0xFF5FB8FF;
            case IDLE -> 0xFFCDBFA5;
            case NO_POWER, INTAKE_FLOODED -> 0xFFFF4D4D;
            case OVER_RATING -> 0xFFFF4D4D;
            case LEAKS -> 0xFFFF4D4D;
            case NEEDS_HATCHES -> 0xFFFFB319;
            case NO_ROOM -> 0xFFFF4D4D;
            case UNLOADED -> 0xFFFF4D4D;
            case NO_AIR, NEEDS_HELIUM -> 0xFFFFB319;
            case VENTING -> 0xFF5FB8FF;
            case FLOODED, DRY -> 0xFF9BE34A;
            case FLOODING -> 0xFF5FB8FF;
            case SCANNING -> 0xFF5FB8FF;
        };
        // The final flag is true exactly when the color is the red or the amber one. That sets
        // fault and needs-attention states apart from running, idle and done states.
        return new UiStatus(tr("status." + s.key()), tr("status." + s.key() + ".tip"), color,
                color == 0xFFFF4D4D || color == 0xFFFFB319);
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Only the first slot shows a ghost example, a cylinder filled to 200.0 with the kind's
        // gas.
        if (slot.index != 0) return ItemStack.EMPTY;
        // Chambers use oxygen; the others breathe air
        GasMix.Gas gas = kind() == HullControllerBlock.Kind.CHAMBER ? GasMix.Gas.OXYGEN : GasMix.Gas.AIR;
        return ((GasCylinderItem) PressureContent.GAS_CYLINDER.get())
                .filled(gas, 200.0);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot 0 gets teal, slot 1 amber, and higher slots return 0 for no accent.
        if (slot.index > 1) return 0;
        return slot.index == 0 ? 0xFF3FD8B0 : 0xFFFFB319;
    }

    // ---------------------------------------------------------------------
    // Room view
    // ---------------------------------------------------------------------

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        stored.update(menu.storedJoules());
        inside.update((float) menu.insideAtm());

        HullControllerBlockEntity.Status s = menu.status();
        // In these four states there is no closed room to draw, so the view shows an open hull
        // instead of water and air.
        boolean sealed = s != HullControllerBlockEntity.Status.NO_ROOM
                && s != HullControllerBlockEntity.Status.LEAKS
                && s != HullControllerBlockEntity.Status.UNLOADED
                && s != HullControllerBlockEntity.Status.SCANNING;

        // Stored energy, so the player can see whether there is power to spend
        int capacity = Math.max(1, menu.capacityJoules());
        // While unpowered, the bar flashes at 0.35 plus 0.35 times Ui.pulse(1.4f); in every other
        // state the flash is 0.
        float flash = s == HullControllerBlockEntity.Status.NO_POWER ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        UiBar.draw(g, 198, 98, 46, 6, stored, capacity, 0xFF5FB8FF,
                false, flash, active(), 0f, 0);

        // Sea on the outside of the case when the world is flooded
        boolean sea = menu.outsideAtm() > 1.05;
        g.fill(6, 30, 78, 94, sea ? Ui.alpha(0xFF5FB8FF, 0.25f) : 0xFF1C1915);

        // Hull material. Red when the room has grown past its rating
        int hull = menu.status() == HullControllerBlockEntity.Status.OVER_RATING ? 0xFFFF4D4D : 0xFFB4C2CE;
        // The hull frame spans 10..74 by 34..90, and the dark interior at 12..72 by 36..88 leaves
        // a 2-pixel wall on every side.
        g.fill(10, 34, 74, 90, hull);
        g.fill(12, 36, 72, 88, 0xFF15130F);

        if (!sealed) {
            // Open to the sea: the gap is free water
            int gx = 37;
            int gy = 34;
            int fill = sea ? 0xFF5FB8FF : 0xFF1C1915;
            g.fill(gx, gy, gx + 10, gy + 2, fill);
            Ui.hatch(g, 12, 36, 60, 52, Ui.alpha(0xFFFF4D4D, 0.25f), 5);
            // The early return skips the water, gas and circulation drawing for unsealed rooms.
            return;
        }

        // Room interior: water floor plus air
        float water = waterShare();
        // The interior is 52 pixels tall, so a water share of 0.5 gives 26 pixels, filling y
        // 62..88 from the floor up.
        int wet = Math.round(52f * water);
        if (wet > 0) g.fill(12, 88 - wet, 72, 88, Ui.alpha(0xFF5FB8FF, 0.7f));
        // Maps 0.5 atm to 0 and 3.5 atm to 1. For example, 2.0 atm gives 0.5, so the gas alpha is
        // 0.10 + 0.125 = 0.225.
        float air = (float) Math.clamp((menu.insideAtm() - 0.5) / 3.0, 0, 1);
        // Oxygen-breathing chambers draw near-white gas, while every other room draws teal.
        int gas = kind() == HullControllerBlock.Kind.CHAMBER && oxygen() ? 0xFFF2F2EE : 0xFF3FD8B0;
        g.fill(12, 36, 72, 88 - wet, Ui.alpha(gas, 0.10f + 0.25f * air));

        // Circulation, only while the pumps run
        if (active()) {
            // t climbs from 0 to 1 every 2 seconds, so the ring grows to radius 28 and fades out,
            // then restarts.
            float t = (Ui.seconds() % 2f) / 2f;
            Ui.ring(g, 42, 62, t * 28f, t * 28f + 1.2f, Ui.alpha(gas, 0.6f * (1f - t)));
        }
    }

    /**
     * The six states in which the controller is working. They drive the circulation ring, the
     * bar's active look and the brighter draws row.
     */
    private boolean active() {
        HullControllerBlockEntity.Status s = menu.status();
        return s == HullControllerBlockEntity.Status.HOLDING
                || s == HullControllerBlockEntity.Status.TREATING
                || s == HullControllerBlockEntity.Status.DRAINING
                || s == HullControllerBlockEntity.Status.PRESSURIZING
                || s == HullControllerBlockEntity.Status.DECOMPRESSING
                || s == HullControllerBlockEntity.Status.FLOODING;
    }

    private boolean oxygen() {
        // Bit 8 of the chamber flags marks oxygen breathing
        return kind() == HullControllerBlock.Kind.CHAMBER && (menu.extra(1) & 8) != 0;
    }

    /**
     * Fraction of the room's volume still holding water, with volume floored at 1. For example, a
     * habitat with extra(0) = 30 and volume 60 gives 0.5. Chambers always draw dry.
     */
    private float waterShare() {
        int volume = Math.max(1, menu.volume());
        return switch (kind()) {
            case HABITAT -> Math.clamp((float) menu.extra(0) / volume, 0f, 1f);
            case AIRLOCK -> Math.clamp((float) menu.extra(2) / volume, 0f, 1f);
            case CHAMBER -> 0f;
        };
    }

    // ---------------------------------------------------------------------
    // Sections
    // ---------------------------------------------------------------------

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        // Left: the room and its pressure
        section(g, 8, 26, 68, tr("space"), accent);
        // Uses the smoothed pressure rather than menu.insideAtm(), so the text glides with the
        // display value.
        Ui.textCentered(g, font, tr("atm", GasText.atm(inside.shown)), 42, 58, 0xFFF1E6D0, false);
        Ui.textCentered(g, font, tr("outside", GasText.atm(menu.outsideAtm())), 42, 97, 0xFFA0937D, false);
        tip(6, 30, 72, 72, accent,
                tr("space"),
                tr("space.tip." + kind().key()));

        // Middle: numbers
        int x = 84;
        int w = 106;
        int right = 190;
        int y = 34;
        section(g, x, 26, w, tr("numbers"), accent);
        // Each row returns y + 10, so rows stack 10 pixels apart starting at y = 34.
        y = row(g, x, right, y, tr("volume"), Component.literal(Integer.toString(menu.volume())), 0xFFF1E6D0);
        y = row(g, x, right, y, tr("draws"), UiUnits.watts(menu.watts()), active() ? 0xFFF1E6D0 : 0xFFA0937D);
        // A rating of zero or less shows a dash instead of a pressure.
        y = row(g, x, right, y, tr("hull"),
                menu.ratedAtm() > 0 ? UiUnits.atmospheres(menu.ratedAtm()) : Component.literal("-"),
                menu.status() == HullControllerBlockEntity.Status.OVER_RATING ? 0xFFFF4D4D : 0xFFF1E6D0);

        switch (kind()) {
            case HABITAT -> {
                y = row(g, x, right, y, tr("water_left"),
                        Component.literal(Integer.toString(menu.extra(0))),
                        menu.extra(0) > 0 ? 0xFF5FB8FF : 0xFFA0937D);
                // extra(1) is read as tenths of a watt, so 25 shows as 2.5 W.
                y = row(g, x, right, y, tr("life_support"),
                        UiUnits.watts(menu.extra(1) / 10.0), 0xFFF1E6D0);
                row(g, x, right, y, tr("drained"), Component.literal(Integer.toString(menu.extra(2))), 0xFFA0937D);
            }
            case AIRLOCK -> {
                String[] phases = {"dry", "flooding", "flooded", "draining"};
                // Clamping keeps phases[phase] in bounds: a negative value shows as dry and
                // anything above 3 shows as draining.
                int phase = Math.clamp(menu.extra(0), 0, 3);
                y = row(g, x, right, y, tr("phase"), tr("phase." + phases[phase]),
                        phase == 0 ? 0xFF9BE34A : 0xFF5FB8FF);
                y = row(g, x, right, y, tr("receiver"),
                        Component.translatable("gui.melnevex_tech.gas.litres", GasText.litres(menu.extra(1))), 0xFFF1E6D0);
                y = row(g, x, right, y, tr("water_left"),
                        Component.literal(Integer.toString(menu.extra(2))), 0xFFA0937D);
                row(g, x, right, y, tr("cycles"), Component.literal(Integer.toString(menu.extra(3))), 0xFFA0937D);
            }
            case CHAMBER -> {
                int flags = menu.extra(1);
                // The low three bits hold the mode. Values 4..7 clamp to the decompress label, but
                // the timer check below compares the raw value.
                int mode = flags & 0x07;
                String[] modes = {"off", "hold", "treat", "decompress"};
                y = row(g, x, right, y, tr("mode"), tr("mode." + modes[Math.clamp(mode, 0, 3)]),
                        mode == 0 ? 0xFFA0937D : 0xFFFFB319);
                int chamberAtm = menu.extra(0);
                // extra(0) is in hundredths of an atmosphere. 300 gives 3.00 atm and a depth of
                // (3.0 - 1.0) * 10.06 = 20.12, shown as 20. Targets at or below 1 atm show depth
                // 0.
                double target = chamberAtm / 100.0;
                double depth = Math.max(0, (target - 1.0) * 10.06);
                y = row(g, x, right, y, tr("target"),
                        tr("target_depth", GasText.atm(target), Math.round(depth)), 0xFFF1E6D0);
                y = row(g, x, right, y, tr("breathing"),
                        tr(oxygen() ? "gas.oxygen" : "gas.air"), oxygen() ? 0xFFF1E6D0 : 0xFFA0937D);
                // Modes 2 (treat) and 3 (decompress) show the time left
                if (mode == 2 || mode == 3) {
                    int left = menu.extra(2);
                    // extra(2) is seconds left, formatted as m:ss, so 125 shows as 2:05.
                    Component time = Component.literal(String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60));
                    // Bit 0x10 picks which treatment table ChamberProgram returns, and its size is
                    // the step total shown next to the current step in extra(3).
                    int treatment = ChamberProgram.treatment((flags & 0x10) != 0).size();
                    Component line = mode == 2
                            ? tr("step", menu.extra(3), treatment)
                            : tr("left");
                    row(g, x, right, y, line, time, 0xFFFFB319);
                }
            }
        }
        tip(x - 2, 30, w + 4, 76, accent,
                tr("numbers"),
                tr("numbers.tip." + kind().key()),
                tr("how.tip." + kind().key()));

        // Right column: gas above power
        x = 196;
        w = 50;
        section(g, x, 26, w, tr("gas"), 0xFF3FD8B0);
        Ui.textCentered(g, font,
                Component.translatable("gui.melnevex_tech.gas.litres", GasText.litres(menu.gasLitres())),
                221, 56, 0xFFCDBFA5, false);
        tip(x, 30, w, 54, 0xFF3FD8B0,
                tr("gas"), tr("gas.tip." + kind().key()));

        // The cable line reuses the furnace translation keys, and turns red when no supply is
        // connected.
        Component cable = Component.translatable(menu.supplied()
                ? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
        Ui.textCentered(g, font, cable, 221, 87, menu.supplied() ? 0xFFA0937D : 0xFFFF4D4D, false);
        tip(x, 84, w, 22, 0xFF5FB8FF,
                Component.translatable("gui.melnevex_tech.furnace.power"),
                tr("power.tip." + kind().key()));

        // Header for the player inventory, spanning the screen width less 10 pixels on each side.
        section(g, 10, 108, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    /**
     * Draws the label in the muted label color on the left and the value right-aligned at right in
     * the given color, then returns the next row's y.
     */
    private int row(GuiGraphicsExtractor g, int x, int right, int y, Component label, Component value, int color) {
        Ui.text(g, font, label, x, y, 0xFFCDBFA5);
        Ui.textRight(g, font, value, right, y, color, false);
        return y + 10;
    }
}
