/*
 * Registers screen captures of the ore machines and the blast furnace, plus the ore page of the
 * field guide, all built from fixed data. registerAll calls machine or furnace once per capture.
 * Each of these registers a factory with ScreenCapture. When run for a player, the factory fills
 * fresh slots and container data, wraps them in the real menu and screen classes, and can open the
 * blueprint panel. No block entity or world state is read, so every number a screen shows comes
 * from the arguments here.
 */
package com.melnevex.tech.machine.ore.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.machine.ore.OreMachineMenu;
import com.melnevex.tech.machine.ore.OreMachineTier;
import com.melnevex.tech.machine.steel.BlastFurnaceMenu;
import com.melnevex.tech.machine.steel.client.BlastFurnaceScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Screenshots of the ore machines in their statuses, one of them with its blueprint open,
 * plus the blast furnace in its statuses and the ore page of the field guide.
 */
final class OreShots {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OreShots() {
    }

    static void registerAll() {
        // One empty stack shared by every unused slot; each factory copies it like any other
        // stack.
        ItemStack none = ItemStack.EMPTY;
        // the hammer mill: raw ore in, crushed ore out.
        machine("ore_hammer_mill_2_working", OreMachine.HAMMER_MILL, Tier.T2,
                new ItemStack(Items.RAW_IRON, 17), crushed("iron", 9), none,
                OreMachineBlockEntity.Status.WORKING, 0.62f, 1.0d, true, 0, 0, false);
        // A single raw tin with twelve crushed tin waiting and a load of zero shows the needs-more
        // status with a zero power reading.
        machine("ore_hammer_mill_2_needs_more", OreMachine.HAMMER_MILL, Tier.T2,
                new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get()), crushed("tin", 12), none,
                OreMachineBlockEntity.Status.NEEDS_MORE, 0.0f, 0.0d, true, 0, 0, false);
        // the crusher working and without power.
        machine("ore_crusher_3_working", OreMachine.CRUSHER, Tier.T3,
                new ItemStack(Items.RAW_COPPER, 40), crushed("copper", 22), none,
                OreMachineBlockEntity.Status.WORKING, 0.35f, 1.0d, true, 0, 0, false);
        // The only machine capture with dataSupplied false; a load of 0 zeroes the power value,
        // and NO_POWER also zeroes the stored energy in machine.
        machine("ore_crusher_4_no_power", OreMachine.CRUSHER, Tier.T4,
                new ItemStack(CoreMaterials.LEAD.item(Metal.Form.RAW).get(), 8), none, none,
                OreMachineBlockEntity.Status.NO_POWER, 0.1f, 0.0d, false, 0, 0, false);
        // the ore washer: crushed ore in, washed ore and a byproduct out.
        machine("ore_washer_4_working", OreMachine.ORE_WASHER, Tier.T4,
                crushed("copper", 30), washed("copper", 18), new ItemStack(Items.GOLD_NUGGET, 1),
            OreMachineBlockEntity.Status.WORKING, 0.8f, 1.0d, true, 10, 7,
                false);
        // All three slots are empty, so data index 7 comes out as 0 for the washer.
        machine("ore_washer_4_idle", OreMachine.ORE_WASHER, Tier.T4,
                none, none, none, OreMachineBlockEntity.Status.IDLE, 0f, 0.0d, true, 0, 0, false);
        // the crusher with its blueprint open.
        machine("ore_crusher_3_blueprint", OreMachine.CRUSHER, Tier.T3,
                new ItemStack(Items.RAW_IRON, 12), none, none,
                OreMachineBlockEntity.Status.WORKING, 0.2f, 1.0d, true, 0, 0, true);

        // the blast furnace: not built, heating, working and out of coke.
        // data order: status, progress per mille, heat in °C, built parts, metal per charge,
        // coke per charge, ticks left, missing blocks, charges tapped.
        furnace("ore_blast_furnace_not_built",
            new ItemStack(Items.IRON_INGOT, 6), coke(3), none,
            new int[] {0, 0, 20, 3, 2, 1, 0, 9, 0}, true);
        // Status 5 is HEATING in the hearth's Status order; 860 °C lies between the cold 20 and
        // the working 1500, with 200 ticks left and no blocks missing.
        furnace("ore_blast_furnace_heating",
            new ItemStack(Items.IRON_INGOT, 20), coke(10), none,
            new int[] {5, 0, 860, 15, 2, 1, 200, 0, 0}, false);
        // Status 6 is WORKING; 450 per mille is a charge 45% done, and three charges have been
        // tapped so far.
        furnace("ore_blast_furnace_working",
            new ItemStack(Items.IRON_INGOT, 14), coke(7), steel(6),
            new int[] {6, 450, 1500, 15, 2, 1, 110, 0, 3}, false);
        // Status 3 is NEEDS_COKE: the fuel slot is empty while the hearth is still hot after ten
        // tapped charges.
        furnace("ore_blast_furnace_needs_coke",
            new ItemStack(Items.IRON_INGOT, 9), none, steel(20),
            new int[] {3, 0, 1420, 15, 2, 1, 0, 0, 10}, false);

        // Whole-screen capture of the field guide opened on its ore page with no parent screen.
        ScreenCapture.registerWhole("field_guide_ore", player -> new DocumentationScreen(null, "ore"));
    }

    /**
     * Looks up the crushed item for the ore name in OreContent.CRUSHED and wraps it in a stack of
     * the given count.
     */
    private static ItemStack crushed(String ore, int count) {
        return new ItemStack(OreContent.CRUSHED.get(ore).get(), count);
    }

    private static ItemStack washed(String ore, int count) {
        return new ItemStack(OreContent.WASHED.get(ore).get(), count);
    }

    private static ItemStack coke(int count) {
        return new ItemStack(OreContent.COKE.get(), count);
    }

    private static ItemStack steel(int count) {
        return new ItemStack(CoreMaterials.STEEL.ingot().get(), count);
    }

    /**
     * Registers one ore machine capture whose arguments become the three slot stacks and eleven
     * data values the menu reads. every and count go straight into data indices 8 and 9, and index
     * 6 is left at zero.
     */
    private static void machine(String name, OreMachine machine, Tier tier,
                                ItemStack in, ItemStack out, ItemStack by,
                                OreMachineBlockEntity.Status status, float progress,
                                double load, boolean dataSupplied,
                                int every, int count, boolean withBlueprint) {
        // The factory runs once per capture, so each screen gets its own slots and data.
        ScreenCapture.register(name, player -> {
            OreMachineTier spec = OreMachineTier.of(machine, tier);
            // The change callback does nothing because these slots are never saved; the roles
            // input, output, output fix indices 0, 1 and 2.
            MachineSlots slots = new MachineSlots(() -> {
            }, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT, MachineSlots.Role.OUTPUT);
            // Copies keep the stacks held by the lambda unchanged if the menu or screen alters its
            // slots, so a second capture starts from the same contents.
            slots.setStack(0, in.copy());
            slots.setStack(1, out.copy());
            slots.setStack(2, by.copy());
            // the menu's values are set by hand, not read from a live machine.
            SimpleContainerData values = new SimpleContainerData(11);
            // Progress per mille: 0.62 becomes 620.
            values.set(0, Math.round(progress * 1000f));
            values.set(1, status.ordinal());
            // Power value is the tier's watts times load, times ten, rounded; a load of 0 gives
            // zero.
            values.set(2, (int) Math.round(spec.watts() * load * 10.0d));
            // Stored energy in joules, shown full except under NO_POWER, where multiplying by zero
            // empties it.
            values.set(3, (int) (spec.capacityMillijoules() / 1000L
                * (status == OreMachineBlockEntity.Status.NO_POWER ? 0 : 1)));
            values.set(4, (int) (spec.capacityMillijoules() / 1000L));
            values.set(5, dataSupplied ? 1 : 0);
            // 2 for every hammer mill, otherwise 1 when the input slot holds something and 0 when
            // it is empty.
            values.set(7, machine == OreMachine.HAMMER_MILL ? 2 : in.isEmpty() ? 0 : 1);
            values.set(8, every);
            values.set(9, count);
            // Ticks left come from the unfinished fraction: with progress 0.62 and 10 seconds per
            // item, 0.38 × 10 × 20 = 76 ticks.
            values.set(10, (int) Math.round((1.0f - progress) * spec.secondsPerItem() * 20.0d));
            OreMachineMenu menu = new OreMachineMenu(9300, player.getInventory(),
                machine, tier, slots, values, null);
            // The title comes from the name of the machine's family in OreContent.
            OreMachineScreen screen = new OreMachineScreen(menu, player.getInventory(),
                OreContent.family(machine).name());
            if (withBlueprint) {
                screen.withBlueprintOpen();
            }
            return screen;
        });
    }

    /**
     * Registers one blast furnace capture; values are copied in order into nine data slots, so the
     * array must hold at most nine entries, and trailing entries left out read as zero.
     */
    private static void furnace(String name, ItemStack metal, ItemStack fuel, ItemStack output,
                                int[] values, boolean withBlueprint) {
        ScreenCapture.register(name, player -> {
            MachineSlots slots = new MachineSlots(() -> {
            }, MachineSlots.Role.INPUT, MachineSlots.Role.FUEL, MachineSlots.Role.OUTPUT);
            slots.setStack(0, metal.copy());
            slots.setStack(1, fuel.copy());
            slots.setStack(2, output.copy());
            SimpleContainerData data = new SimpleContainerData(9);
            for (int i = 0; i < values.length; i++) {
                data.set(i, values[i]);
            }
            // The hearth's createMenu passes its block position here; no block exists for this
            // screen, so the position is null.
            BlastFurnaceMenu menu = new BlastFurnaceMenu(9310, player.getInventory(),
                slots, data, null);
            BlastFurnaceScreen screen = new BlastFurnaceScreen(menu, player.getInventory(),
                Component.translatable("gui.melnevex_tech.blast_furnace"));
            if (withBlueprint) {
                screen.withBlueprintOpen();
            }
            return screen;
        });
    }
}
