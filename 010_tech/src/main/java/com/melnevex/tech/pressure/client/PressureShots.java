/*
 * Builds the pressure-system screen captures. Each registered capture makes an in-memory menu when
 * it runs: `machine` fills gas-machine slots and a 14-value data block from readable arguments,
 * and `controller` copies a prepared 14-value array as-is. `registerAll` registers every capture,
 * using `cyl`, `noIntake` and `tank12` to make cylinder stacks. The real screen is then opened
 * over that menu. No block entity takes part, so each capture shows exactly the status, pressures
 * and mix passed in.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.pressure.GasCylinderItem;
import com.melnevex.tech.pressure.GasItems;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.GasMachineBlockEntity;
import com.melnevex.tech.pressure.GasMachineMenu;
import com.melnevex.tech.pressure.GasMachineTier;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.HullControllerBlock;
import com.melnevex.tech.pressure.HullControllerBlockEntity;
import com.melnevex.tech.pressure.HullControllerMenu;
import com.melnevex.tech.pressure.PressureContent;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Screen captures of the pressure machines and hull controllers. Each opens the real screen over an
 * in-memory menu whose slots and data values are filled with fixed contents for the shown phase.
 */
final class PressureShots {
    private PressureShots() {}

    /** Nitrox at 32% oxygen, no helium, used in the captured mix readout. */
    private static final GasMix.Gas EAN32 = new GasMix.Gas(0.32, 0.0);

    /**
     * Registers five gas-machine captures, five hull-controller captures and the manual, each
     * under a unique capture name.
     */
    static void registerAll() {
        // A progress of 0.71 is stored as 710 in data slot 0, and the 142 atm vessel as 1420 in
        // slot 7.
        compressor(
                "pressure_compressor_2_working",
                GasMachineBlockEntity.Status.WORKING,
                () -> new ItemStack[] {cyl(GasMix.Gas.AIR, 142), cyl(GasMix.Gas.AIR, 200)},
                0.71f, 142.0, 200.0, 1.0, EAN32);

        // A duty of 0 zeroes data slots 2 and 5, and the INTAKE_BLOCKED status zeroes slot 9; the
        // intake slot holds a cylinder with no gas set.
        compressor(
                "pressure_compressor_2_blocked",
                GasMachineBlockEntity.Status.INTAKE_BLOCKED,
                () -> new ItemStack[] {noIntake(), ItemStack.EMPTY},
                0f, 0.0, 200.0, 0.0, EAN32);

        // Three-way split, shown mid-run: air comes out as oxygen, nitrogen and helium.
        ScreenCapture.register("pressure_air_separator_3_working", player -> {
            // Six stacks are matched in order to the separator's slot roles; empty entries leave
            // those slots empty.
            ItemStack[] stacks = {
                    cyl(GasMix.Gas.OXYGEN, 64), ItemStack.EMPTY,
                    cyl(GasMix.Gas.NITROGEN, 186), cyl(GasMix.Gas.NITROGEN, 200),
                    cyl(GasMix.Gas.HELIUM, 12), ItemStack.EMPTY
            };
            return machine(player,
                    GasMachine.AIR_SEPARATOR, Tier.T3,
                    GasMachineBlockEntity.Status.WORKING, stacks,
                    0.32f, 64.0, 200.0, 1.0, 0, EAN32);
        });

        // The blender filling a trimix tank from its oxygen and helium supply tanks.
        ScreenCapture.register("pressure_gas_blender_3_trimix", player -> {
            // The output tank is built with `tank12` so it can carry a custom oxygen and helium
            // fraction rather than a named gas.
            ItemStack[] stacks = {
                    cyl(GasMix.Gas.OXYGEN, 171), cyl(GasMix.Gas.HELIUM, 118),
                    tank12(106, 0.186, 0.85), ItemStack.EMPTY
            };
            // Blend step 3 goes into data slot 12; every other gas-machine capture passes 0.
            return machine(player,
                    GasMachine.GAS_BLENDER, Tier.T3,
                    GasMachineBlockEntity.Status.WORKING, stacks,
                    0.53f, 106.0, 200.0, 1.0, 3, new GasMix.Gas(0.18, 0.45));
        });

        ScreenCapture.register("pressure_gas_blender_3_needs_helium", player -> {
            // The helium supply slot is left empty to match the NEEDS_HELIUM status, and the
            // target mix of 10% oxygen and 70% helium is stored as 100 and 700.
            ItemStack[] stacks = {
                    cyl(GasMix.Gas.OXYGEN, 200), ItemStack.EMPTY,
                    tank12(0, 0.2095, 0.0), ItemStack.EMPTY
            };
            return machine(player,
                    GasMachine.GAS_BLENDER, Tier.T3,
                    GasMachineBlockEntity.Status.NEEDS_HELIUM, stacks,
                    0f, 0.0, 200.0, 0, 0, new GasMix.Gas(0.10, 0.70));
        });

        // Same controller screen, three phases the player watches it go through.
        controller("pressure_habitat_draining", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 120),
                new int[] {HullControllerBlockEntity.Status.DRAINING.ordinal(), 4_000, 18_000, 20_000, 1, 64, 300,
                        1_100, 100, 6_000, 21, 210, 43, 0});

        // Each controller array holds 14 values, one per data slot, starting with the status
        // ordinal.
        controller("pressure_habitat_holding", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 20),
                new int[] {HullControllerBlockEntity.Status.HOLDING.ordinal(), 210, 20_000, 20_000, 1, 64, 800,
                        5_400, 100, 1_000, 0, 210, 64, 0});

        controller("pressure_habitat_leaks", HullControllerBlock.Kind.HABITAT,
                () -> ItemStack.EMPTY,
                new int[] {HullControllerBlockEntity.Status.LEAKS.ordinal(), 0, 20_000, 20_000, 1, 512, 0, 1_100,
                        100, 0, 0, 50, 0, 0});

        // The chamber capture uses an oxygen bottle, unlike the air bottles in the habitat and
        // airlock captures.
        controller("pressure_chamber_treating", HullControllerBlock.Kind.CHAMBER,
                () -> cyl(GasMix.Gas.OXYGEN, 188),
                new int[] {HullControllerBlockEntity.Status.TREATING.ordinal(), 20, 400, 400, 1, 2, 300, 100, 280,
                        9_400, 280, 10, 61, 1});

        controller("pressure_airlock_flooded", HullControllerBlock.Kind.AIRLOCK,
                () -> cyl(GasMix.Gas.AIR, 160),
                new int[] {HullControllerBlockEntity.Status.FLOODED.ordinal(), 0, 2_000, 2_000, 1, 2, 300, 1_180,
                        1_180, 8_000, 2, 2_120, 2, 7});

        // The manual.
        ScreenCapture.registerWhole("field_guide_pressure",
                player -> new DocumentationScreen(null, "pressure"));
    }

    /**
     * Asks the cylinder item to build a stack filled with the named gas at `atm`; the cast depends
     * on the registered item being a `GasCylinderItem`.
     */
    private static ItemStack cyl(GasMix.Gas gas, double atm) {
        return ((GasCylinderItem) PressureContent.GAS_CYLINDER.get()).filled(gas, atm);
    }

    /**
     * A plain cylinder stack with no gas data, used to show an intake with nothing to draw from.
     */
    private static ItemStack noIntake() {
        return new ItemStack(PressureContent.GAS_CYLINDER.get());
    }

    /** A cylinder of size 12 holding the given mix at the given pressure. */
    private static ItemStack tank12(double atm, double oxygen, double helium) {
        // Writes the gas data directly, so any oxygen and helium fractions can be given, not just
        // a named gas.
        ItemStack stack = new ItemStack(PressureContent.GAS_CYLINDER.get());
        GasItems.set(stack, new BreathingGas(oxygen, helium, atm, 12.0));
        return stack;
    }

    private static void compressor(
            String name, GasMachineBlockEntity.Status status, Supplier<ItemStack[]> stacks,
            float progress, double vesselAtm, double targetAtm, double duty, GasMix.Gas mix) {

        // The stack supplier runs on every capture, so item stacks are built when the screen is
        // made rather than once at registration.
        ScreenCapture.register(name, player ->
                machine(player, GasMachine.COMPRESSOR, Tier.T2, status, stacks.get(),
                        progress, vesselAtm, targetAtm, duty, 0, mix));
    }

    private static GasMachineScreen machine(
            Player player, GasMachine family, Tier tier,
            GasMachineBlockEntity.Status status, ItemStack[] items,
            float progress, double vesselAtm, double targetAtm, double duty, int blendStep,
            GasMix.Gas mix) {

        // Power and capacity figures come from the family and tier spec, so the readout matches a
        // real machine of that tier.
        GasMachineTier spec = GasMachineTier.of(family, tier);
        MachineSlots slots = new MachineSlots(() -> {}, GasMachineBlockEntity.roles(family));
        // Bounded by both lengths: extra items are ignored and slots with no item stay empty; each
        // stack is copied before it is stored.
        for (int i = 0; i < items.length && i < slots.size(); i++) {
            slots.setStack(i, items[i].copy());
        }

        // Slots 6 and 13 are never set and keep their default zero.
        SimpleContainerData data = new SimpleContainerData(14);
        data.set(0, Math.round(progress * 1_000));
        data.set(1, status.ordinal());
        // Stored in tenths of a watt scaled by duty, so a duty of 1.0 stores the spec wattage
        // times 10 and a duty of 0 stores 0.
        data.set(2, (int) Math.round(spec.watts() * duty * 10.0));
        // Slots 3 and 4 both receive the spec capacity, converted from millijoules by dividing by
        // 1000.
        data.set(3, (int) (spec.capacityMillijoules() / 1_000L));
        data.set(4, (int) (spec.capacityMillijoules() / 1_000L));
        data.set(5, duty > 0 ? 1 : 0);
        data.set(7, (int) Math.round(vesselAtm * 10.0));
        data.set(8, (int) Math.round(targetAtm * 10.0));
        data.set(9, status == GasMachineBlockEntity.Status.INTAKE_BLOCKED ? 0 : 101);
        // Mix fractions are stored as thousandths: EAN32's 0.32 oxygen becomes 320.
        data.set(10, (int) Math.round(mix.oxygen() * 1_000.0));
        data.set(11, (int) Math.round(mix.helium() * 1_000.0));
        data.set(12, blendStep);

        // The container id 9_400 is fixed; controller menus use 9_410.
        GasMachineMenu menu = new GasMachineMenu(9_400, player.getInventory(), family, tier, slots, data, null);
        return new GasMachineScreen(menu, player.getInventory(), PressureContent.family(family).name());
    }

    private static void controller(
            String name, HullControllerBlock.Kind kind,
            Supplier<ItemStack> bottle, int[] data) {

        ScreenCapture.register(name, player -> {
            // Two slots, input then output; the bottle goes in slot 0 and the output stays empty.
            MachineSlots slots = new MachineSlots(() -> {},
                    MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
            slots.setStack(0, bottle.get());

            SimpleContainerData d = new SimpleContainerData(14);
            // Copies the prepared values in order with no conversion; index 0 is always the status
            // ordinal.
            for (int i = 0; i < data.length; i++) {
                d.set(i, data[i]);
            }

            HullControllerMenu menu = new HullControllerMenu(9_410, player.getInventory(), kind, slots, d, null);
            // The title is the block's translation key, built from the kind's id.
            return new HullControllerScreen(menu, player.getInventory(),
                    Component.translatable("block.melnevex_tech." + kind.id()));
        });
    }
}
