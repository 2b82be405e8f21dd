/*
 * Draws the screen for all three gas machines, choosing colours, example cylinders and slot
 * accents by the machine the menu carries. The blueprint text comes from the menu's tier spec.
 * drawBody reads the menu's data values each frame: stored energy, vessel and target pressure in
 * tenths, progress, and power in deciwatts.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.client.MachineScreens;
import com.melnevex.tech.pressure.GasCylinderItem;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.GasMachineBlockEntity;
import com.melnevex.tech.pressure.GasMachineMenu;
import com.melnevex.tech.pressure.GasMachineTier;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.GasText;
import com.melnevex.tech.pressure.PressureContent;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The gas machine screen, one class for the compressor, the air separator and the blender: the
 * cylinder slots, the fill arrow with the vessel's pressure against the outlet's, the mix being
 * made, and the power pane.
 */
public final class GasMachineScreen extends UiContainerScreen<GasMachineMenu> {

    private final UiValue stored = new UiValue();
    private final UiValue vessel = new UiValue();

    public GasMachineScreen(GasMachineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, GasMachineMenu.WIDTH, GasMachineMenu.HEIGHT, baseColor(menu.machine()));
    }

    /**
     * This switch is exhaustive over GasMachine, so a new machine fails to compile until it gets a
     * colour here. The same colour tints the fill arrow.
     */
    private static int baseColor(GasMachine machine) {
        return switch (machine) {
            case COMPRESSOR -> 0xFF5FB8FF;
            case AIR_SEPARATOR -> 0xFF3FD8B0;
            case GAS_BLENDER -> 0xFFC9A96A;
        };
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.gas." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "pressure";
    }

    @Override
    protected UiBlueprint blueprint() {
        GasMachineTier spec = menu.tier();
        return MachineScreens.blueprint(spec.watts())
                .spec(Blueprints.label("outlet"), tr("atm", GasText.atm(spec.outletAtm())))
                .spec(Blueprints.label("gas_flow"), tr("litres_per_s", GasText.litres(spec.flowLps())))
                .note(Blueprints.note(menu.machine().id()));
    }

    @Override
    protected UiStatus status() {
        GasMachineBlockEntity.Status s = menu.status();
        // Statuses share a colour by group: working alone; idle with rebuilding; the four waiting
        // on a cylinder, a gas or output room; and no power with a blocked intake.
        int color = switch (s) {
            case WORKING -> 0xFF9BE34A;
            case IDLE, REBUILDING -> 0xFFCDBFA5;
            case NO_CYLINDER, NEEDS_OXYGEN, NEEDS_HELIUM, OUTPUT_FULL -> 0xFFFFB319;
            case NO_POWER, INTAKE_BLOCKED -> 0xFFFF4D4D;
        };
        // The key is the status name in lower case, so NO_CYLINDER reads status.no_cylinder and
        // status.no_cylinder.tip.
        String key = s.name().toLowerCase(java.util.Locale.ROOT);
        return MachineScreens.status(tr("status." + key), tr("status." + key + ".tip"), color);
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Slots at or past menu.machineSlots() are not the machine's and show no example.
        if (slot.index >= menu.machineSlots()) return ItemStack.EMPTY;
        GasMix.Gas gas = switch (menu.machine()) {
            case COMPRESSOR -> GasMix.Gas.AIR;
            // On the air separator, slots 0 and 1 show oxygen, 2 and 3 nitrogen, and any higher
            // slot helium. The blender shows helium only in slot 1.
            case AIR_SEPARATOR -> slot.index < 2 ? GasMix.Gas.OXYGEN : slot.index < 4 ? GasMix.Gas.NITROGEN : GasMix.Gas.HELIUM;
            case GAS_BLENDER -> slot.index == 1 ? GasMix.Gas.HELIUM : GasMix.Gas.OXYGEN;
        };
        return ((GasCylinderItem) PressureContent.GAS_CYLINDER.get()).filled(gas, 200.0);
    }

    @Override
    protected int slotAccent(Slot slot) {
        if (slot.index >= menu.machineSlots()) return 0;
        // Machine slots alternate accents by odd and even index, and other slots get 0.
        return slot.index % 2 == 1 ? 0xFFFFB319 : 0xFF3FD8B0;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        stored.update(menu.get(GasMachineMenu.STORED_J));
        // Vessel pressure arrives in tenths, so 153 shows as 15.3. The target below is scaled the
        // same way.
        vessel.update(menu.get(GasMachineMenu.VESSEL_DATM) / 10f);
        // The fill arrow between the intake and outlet columns.
        int arrow = Math.round(60 * menu.progress());
        g.fill(64, 60, 124, 66, 0xFF1C1915);
        if (arrow > 0) g.fill(64, 60, 64 + arrow, 66, Ui.alpha(baseColor(menu.machine()), 0.85f));
        // The mix being made, and the vessel's pressure against the outlet's.
        GasMix.Gas mix = menu.mix();
        Ui.text(g, font, GasText.name(mix), 64, 72, GasText.colour(mix));
        Ui.text(g, font, tr("vessel", GasText.atm(vessel.shown), GasText.atm(menu.get(GasMachineMenu.TARGET_DATM) / 10.0)),
                64, 84, 0xFFCDBFA5);
        // The pane is marked unpowered only on NO_POWER and active only on WORKING. The draw
        // arrives in deciwatts, so 125 shows as 12.5.
        MachineScreens.power(g, font, GasMachineMenu.POWER_X, GasMachineMenu.POWER_W, stored,
                menu.get(GasMachineMenu.CAPACITY_J), menu.status() == GasMachineBlockEntity.Status.NO_POWER,
                menu.status() == GasMachineBlockEntity.Status.WORKING, menu.get(GasMachineMenu.DECIWATTS) / 10.0);
    }
}
