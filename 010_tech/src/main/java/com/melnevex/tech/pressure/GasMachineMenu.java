/*
 * Container menu shared by the gas machines on both sides. The server passes the block entity's
 * real MachineSlots, live ContainerData and position; the client builds it from the buffer written
 * by GasMachineBlock.openContainer, with a placeholder handler and a 14-int SimpleContainerData
 * that addDataSlots keeps in sync. Machine slots come first, laid out by positions, followed by
 * the 36 player inventory slots, and quickMoveStack relies on that split. The readout getters turn
 * synced integers back into units: per-mille progress and mix, tenths of watts and atmospheres,
 * hundredths for intake, hectolitres for output.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * Shared GUI for the gas machines: slots from {@link #positions}, the progress
 * arrow, and the power pane.
 */
public final class GasMachineMenu extends AbstractContainerMenu {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 206;
    public static final int POWER_X = 188;
    public static final int POWER_W = 58;
    public static final int INVENTORY_Y = 122;

    // Data-slot layout for the client-side readouts.
    public static final int PROGRESS = 0;
    public static final int STATUS = 1;
    public static final int DECIWATTS = 2;
    public static final int STORED_J = 3;
    public static final int CAPACITY_J = 4;
    public static final int SUPPLIED = 5;
    public static final int REBUILD_LEFT = 6;
    public static final int VESSEL_DATM = 7;
    public static final int TARGET_DATM = 8;
    public static final int INTAKE_CATM = 9;
    public static final int MIX_O2 = 10;
    public static final int MIX_HE = 11;
    public static final int STEP = 12;
    public static final int MADE_HL = 13;
    public static final int DATA_COUNT = 14;

    private final GasMachine machine;
    private final GasMachineTier tier;
    private final int machineSlots;
    private final MachineSlots handler;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    public GasMachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so read(buf) consumes the position and machine
        // ordinal before the tier number is read. No slots and no position are passed, so the
        // client gets a placeholder handler and a NULL access.
        this(id, inv, read(buf), Tier.clamp(buf.readVarInt()), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static GasMachine read(RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        // The position is read only to advance the buffer. An out-of-range ordinal is clamped
        // rather than thrown, e.g. 7 becomes the last constant and -1 becomes the first.
        return GasMachine.values()[Math.clamp(buf.readVarInt(), 0, GasMachine.values().length - 1)];
    }

    public GasMachineMenu(
            int id,
            Inventory inv,
            GasMachine machine,
            Tier tier,
            @Nullable MachineSlots slots,
            ContainerData data,
            @Nullable BlockPos pos) {
        super(PressureContent.GAS_MACHINE_MENU.get(), id);
        this.machine = machine;
        // Tier stats come from the precomputed per-machine table.
        this.tier = GasMachineTier.of(machine, tier);
        this.data = data;
        // ContainerLevelAccess.NULL returns the default of evaluate, so stillValid is true on the
        // client.
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        // Throws if the data holds fewer than DATA_COUNT values, which would otherwise break the
        // index constants above.
        checkContainerDataCount(data, DATA_COUNT);
        // The client placeholder uses the same roles as the block entity and a no-op change
        // callback.
        this.handler = slots != null ? slots : new MachineSlots(() -> {}, GasMachineBlockEntity.roles(machine));

        int[][] positions = positions(machine);
        for (int i = 0; i < positions.length; i++) {
            final MachineSlots captured = handler;
            addSlot(new ResourceHandlerSlot(handler, (index, resource, transaction) -> captured.set(index, resource, transaction), i,
                    positions[i][0], positions[i][1]));
        }
        // Taken before the player slots are added, so indices 0 to machineSlots - 1 are machine
        // slots.
        this.machineSlots = this.slots.size();
        // Adds 27 main and 9 hotbar slots, the 36 that quickMoveStack assumes.
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    /**
     * Entry i is the screen position of handler slot i, so the array length sets how many machine
     * slots the menu has.
     */
    public static int[][] positions(GasMachine machine) {
        return switch (machine) {
            case COMPRESSOR -> new int[][] {{34, 58}, {150, 58}};
            case AIR_SEPARATOR -> new int[][] {{34, 38}, {150, 38}, {34, 62}, {150, 62}, {34, 86}, {150, 86}};
            case GAS_BLENDER -> new int[][] {{14, 42}, {14, 80}, {70, 58}, {150, 58}};
        };
    }

    public GasMachine machine() {
        return machine;
    }

    public GasMachineTier tier() {
        return tier;
    }

    public int machineSlots() {
        return machineSlots;
    }

    public int get(int index) {
        return data.get(index);
    }

    public float progress() {
        // Progress is sent in thousandths: 500 gives 0.5, and values outside 0 to 1000 are
        // clamped.
        return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f);
    }

    public GasMachineBlockEntity.Status status() {
        GasMachineBlockEntity.Status[] values = GasMachineBlockEntity.Status.values();
        // An unknown status index is clamped to the nearest valid constant.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    public float watts() {
        // Tenths of a watt: 125 gives 12.5 W.
        return data.get(DECIWATTS) / 10f;
    }

    public int storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    public int rebuildTicksLeft() {
        return data.get(REBUILD_LEFT);
    }

    public double vesselAtm() {
        // Tenths of an atmosphere: 2000 gives 200.0 atm.
        return data.get(VESSEL_DATM) / 10.0;
    }

    public double targetAtm() {
        return data.get(TARGET_DATM) / 10.0;
    }

    public double intakeAtm() {
        // Hundredths of an atmosphere: 101 gives 1.01 atm.
        return data.get(INTAKE_CATM) / 100.0;
    }

    public GasMix.Gas mix() {
        // Fractions in thousandths: 209 oxygen and 0 helium give 0.209 and 0.0.
        return new GasMix.Gas(data.get(MIX_O2) / 1000.0, data.get(MIX_HE) / 1000.0);
    }

    public int step() {
        return data.get(STEP);
    }

    public double madeLitres() {
        // Hectolitres: 3 gives 300 litres.
        return data.get(MADE_HL) * 100.0;
    }

    public ItemStack stack(int slot) {
        return slots.get(slot).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the same handler instance is still in the block entity and the player is
        // within 8 blocks (64 is the squared distance) of its centre.
        return access.evaluate(
                (level, pos) -> level.getBlockEntity(pos) instanceof GasMachineBlockEntity be
                        && be.slots() == handler
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int playerStart = machineSlots;
        int playerEnd = machineSlots + 36;
        // From a machine slot, the stack goes to the player inventory, filled from the end
        // backwards.
        if (index < machineSlots) {
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // From the player inventory, only INPUT slots that accept the stack are tried, and the
            // loop stops at the first slot that took any of it.
            for (int i = 0; i < machineSlots && !moved; i++) {
                if (handler.role(i) == MachineSlots.Role.INPUT && slots.get(i).mayPlace(stack)) {
                    moved = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        // The slot is emptied through setByPlayer or marked changed, depending on whether the
        // whole stack moved.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
