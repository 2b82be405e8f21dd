/*
 * Draws the menu of every ore machine kind at every tier; the kind picks the accent colour and the
 * tier supplies the figures in the spec pane. Each frame it feeds the menu's synced values through
 * UiValue fields into the progress arrow, the byproduct counter (washer only) and the power pane.
 * The menu's Status becomes a coloured label and a tooltip.
 */
package com.melnevex.tech.machine.ore.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.client.MachineScreens;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.machine.ore.OreMachineMenu;
import com.melnevex.tech.machine.ore.OreMachineTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The ore machine screen, one class for the hammer mill, the crusher and the ore washer: the ore
 * slot, the progress arrow to the output (and the byproduct, for the washer), and the power pane.
 */
public final class OreMachineScreen extends UiContainerScreen<OreMachineMenu> {

    /**
     * Kept across frames and updated at the start of each drawBody; stored feeds the power pane
     * and progress's shown value sets the arrow width.
     */
    private final UiValue stored = new UiValue();
    private final UiValue progress = new UiValue();

    public OreMachineScreen(OreMachineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, OreMachineMenu.WIDTH, OreMachineMenu.HEIGHT, baseColor(menu.machine()));
    }

    /**
     * ARGB colours at full alpha. The switch expression has no default, so adding an OreMachine
     * constant stops this from compiling until it gets a colour.
     */
    private static int baseColor(OreMachine machine) {
        return switch (machine) {
            case HAMMER_MILL -> 0xFFC9A96A;
            case CRUSHER -> 0xFFFF6B2C;
            case ORE_WASHER -> 0xFF5FB8FF;
        };
    }

    /**
     * tr("status.working") looks up "gui.melnevex_tech.ore.status.working".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.ore." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "ore";
    }

    @Override
    protected UiBlueprint blueprint() {
        // Rebuilt from the menu's tier each time it is asked for: the tier's watts, its energy per
        // item in joules, and a note keyed by the kind's id.
        OreMachineTier spec = menu.tier();
        return MachineScreens.blueprint(spec.watts())
                .spec(Blueprints.label("energy_per_item"), UiUnits.joules(spec.joulesPerItem()))
                .note(Blueprints.note(menu.machine().id()));
    }

    @Override
    protected UiStatus status() {
        OreMachineBlockEntity.Status s = menu.status();
        // Green for working, beige for idle and rebuilding, amber for the two waiting states, blue
        // for paused, red for no power or no recipe.
        int color = switch (s) {
            case WORKING -> 0xFF9BE34A;
            case IDLE, REBUILDING -> 0xFFCDBFA5;
            case NEEDS_MORE, OUTPUT_FULL -> 0xFFFFB319;
            case PAUSED -> 0xFF5FB8FF;
            case NO_POWER, NO_RECIPE -> 0xFFFF4D4D;
        };
        // NO_POWER gives the keys "status.no_power" and "status.no_power.tip". The tooltip's count
        // is at least 1, so a menu reporting 0 needed shows 1.
        String key = s.name().toLowerCase(Locale.ROOT);
        return MachineScreens.status(tr("status." + key), tr("status." + key + ".tip", Math.max(1, menu.needs())), color);
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Only the ore slot, index 0, shows an example item; every other slot shows none.
        if (slot.index != 0) return ItemStack.EMPTY;
        // The washer takes crushed ore; the mill and the crusher take raw ore.
        return menu.machine() == OreMachine.ORE_WASHER
                ? new ItemStack(OreContent.CRUSHED.get("iron").get())
                : new ItemStack(Items.RAW_IRON);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Indices at or above machineSlots belong to the player inventory and get no accent; the
        // ore slot is teal and the other machine slots are amber.
        if (slot.index >= menu.machineSlots()) return 0;
        return slot.index == 0 ? 0xFF3FD8B0 : 0xFFFFB319;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        stored.update(menu.storedJoules());
        progress.update(menu.progress());
        // The progress arrow between the ore slot and the output slot.
        int x0 = OreMachineMenu.INPUT_X + 22;
        // The arrow spans from just right of the ore slot to just left of the output slot, 6
        // pixels tall. Its filled width is the span times the shown progress: with a 40 pixel span
        // at 0.5 it fills 20.
        int x1 = OreMachineMenu.OUTPUT_X - 4;
        int y = OreMachineMenu.SLOT_Y + 6;
        g.fill(x0, y, x1, y + 6, 0xFF1C1915);
        int arrow = Math.round((x1 - x0) * progress.shown);
        if (arrow > 0) g.fill(x0, y, x0 + arrow, y + 6, Ui.alpha(baseColor(menu.machine()), 0.85f));
        // The counter shows only for a kind with a byproduct slot and a positive period, so a
        // period of 0 never prints as a count out of 0.
        if (menu.machine().byproducts() && menu.byproductEvery() > 0) {
            Ui.text(g, font, tr("byproduct_count", menu.byproductCount(), menu.byproductEvery()),
                    x0, OreMachineMenu.BYPRODUCT_Y + 4, 0xFFCDBFA5);
        }
        // The pane gets two flags from the status: no power and working.
        MachineScreens.power(g, font, OreMachineMenu.POWER_X, OreMachineMenu.POWER_W, stored, menu.capacityJoules(),
                menu.status() == OreMachineBlockEntity.Status.NO_POWER, menu.status() == OreMachineBlockEntity.Status.WORKING,
                menu.watts());
    }
}
