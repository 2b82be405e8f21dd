/*
 * A container menu for the hull controller screen, used by every controller kind. On the client it
 * is built from the opening packet with its own empty slot handler, no level access, and blank
 * data of DATA_COUNT ints. On the server it gets the block entity's slots, data and position. The
 * slot order is: cylinder in at index 0, spent cylinder out at 1, then the player's 36. The
 * readout getters turn the synced ints back into units. The index constants must match the order
 * in which the block entity adds its MachineData entries.
 */
package com.melnevex.tech.pressure;

import com.melnevex.tech.machine.base.MachineMenus;
import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * The hull controller screen's menu, one for all three kinds: the gas cylinder slot in and the
 * spent cylinder out, the player's inventory, and the readouts as data slots.
 */
public final class HullControllerMenu extends AbstractContainerMenu {

    public static final int STATUS = 0;
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int VOLUME = 5;
    /** The weakest wall's rating, tenths of an atm. */
    public static final int RATED_DATM = 6;
    /** Pressures in hundredths of an atm. */
    public static final int OUTSIDE_CATM = 7;
    public static final int INSIDE_CATM = 8;
    public static final int GAS_L = 9;
    /** Four kind-specific readouts from here on. */
    public static final int EXTRA = 10;
    /**
     * EXTRA plus four kind readouts. The block entity adds DATA_COUNT - EXTRA extra entries, so
     * changing either constant changes how many are synced.
     */
    public static final int DATA_COUNT = 14;
    public static final int INVENTORY_Y = 122;

    private final HullControllerBlock.Kind kind;
    private final MachineSlots handler;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final int machineSlots;

    /** Client side: the position and kind come from the opening packet. */
    public HullControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // With no slots and no position, the main constructor makes an empty handler and uses
        // ContainerLevelAccess.NULL.
        this(id, inv, readKind(buf), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static HullControllerBlock.Kind readKind(RegistryFriendlyByteBuf buf) {
        // The position comes first in the buffer and is read only to get past it to the kind
        // varint.
        buf.readBlockPos();
        HullControllerBlock.Kind[] all = HullControllerBlock.Kind.values();
        // An out-of-range ordinal picks the nearest kind instead of throwing: -1 gives the first,
        // a too-large value gives the last.
        return all[Math.clamp(buf.readVarInt(), 0, all.length - 1)];
    }

    public HullControllerMenu(int id, Inventory inv, HullControllerBlock.Kind kind, @Nullable MachineSlots slots,
            ContainerData data, @Nullable BlockPos pos) {
        super(PressureContent.CONTROLLER_MENU.get(), id);
        // Fails if data holds fewer than DATA_COUNT entries.
        checkContainerDataCount(data, DATA_COUNT);
        this.kind = kind;
        this.data = data;
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        this.handler = slots != null ? slots
                : new MachineSlots(() -> {}, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
        final MachineSlots captured = handler;
        addSlot(new ResourceHandlerSlot(handler, (index, resource, transaction) -> captured.set(index, resource, transaction),
                0, 34, 58));
        addSlot(new ResourceHandlerSlot(handler, (index, resource, transaction) -> captured.set(index, resource, transaction),
                1, 150, 58));
        // Read after the two machine slots and before the player's, so machineSlots is 2 and the
        // player slots are indices 2 to 37; quickMoveStack relies on this split.
        this.machineSlots = this.slots.size();
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    public HullControllerBlock.Kind kind() {
        return kind;
    }

    public HullControllerBlockEntity.Status status() {
        HullControllerBlockEntity.Status[] all = HullControllerBlockEntity.Status.values();
        // The same clamping as readKind applies to the synced status ordinal.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public double watts() {
        // The block entity sends milliwatts / 100. For example, 125 reads as 12.5 W.
        return data.get(DECIWATTS) / 10.0;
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

    public int volume() {
        return data.get(VOLUME);
    }

    public double ratedAtm() {
        return data.get(RATED_DATM) / 10.0;
    }

    public double outsideAtm() {
        return data.get(OUTSIDE_CATM) / 100.0;
    }

    public double insideAtm() {
        return data.get(INSIDE_CATM) / 100.0;
    }

    public int gasLitres() {
        return data.get(GAS_L);
    }

    /** Kind-specific readout {@code i}, 0 to 3. */
    public int extra(int i) {
        // Indices outside 0 to 3 give 0 instead of reading another data slot.
        return i < 0 || i > 3 ? 0 : data.get(EXTRA + i);
    }

    @Override
    public boolean stillValid(Player player) {
        // With NULL access this returns the default, true. On the server, the menu closes if the
        // block entity there no longer owns this same slots object, or if the player is more than
        // 8 blocks (64 squared) from the block's centre.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof HullControllerBlockEntity be
                && be.slots() == handler
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64, true);
    }

    /**
     * Slot 1, the spent-cylinder output, never receives a shift-click. A move fails when the
     * target range is full or slot 0 refuses the stack.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out of the machine into the player's inventory, from its end; in, only to the cylinder slot.
        return MachineMenus.quickMove(slots, index, (stack, from) -> from < machineSlots
                ? moveItemStackTo(stack, machineSlots, machineSlots + 36, true)
                : slots.get(0).mayPlace(stack) && moveItemStackTo(stack, 0, 1, false));
    }
}
