package com.melnevex.tech.machine.furnace;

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

/**
 * The electric furnace's UI: a column of lanes with the inputs on the left and the outputs on the right, and the player inventory
 * below.
 *
 * <p>Client and server wire the same slots; on the client they are backed by a stand-in slot handler.
 */
public final class ElectricFurnaceMenu extends AbstractContainerMenu {

    public static final int WIDTH = 224;
    public static final int HEIGHT = 196;
    public static final int INPUT_X = 34;
    public static final int OUTPUT_X = 118;
    /** y of the middle lane; the others spread above and below it. */
    public static final int LANE_Y = 54;
    public static final int LANE_STEP = 22;
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 112;

    // Synced values, by index.
    public static final int PROGRESS = 0; // ticks on the first lane
    public static final int TOTAL = 1;
    public static final int STATUS = 2;
    /**
     * The value is divided by 10 to give watts, so 123 is 12.3 W.
     */
    public static final int DECIWATTS = 3; // power draw in tenths of a watt
    public static final int STORED_J = 4;
    public static final int CAPACITY_J = 5;
    public static final int SUPPLIED = 6;
    public static final int BUSY_LANES = 7;
    public static final int DATA_COUNT = 8;

    private final FurnaceTier tier;
    private final int machineSlots;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side out of the registry buffer. */
    public ElectricFurnaceMenu(final int id, final Inventory inv, final RegistryFriendlyByteBuf buf) {
        this(id, inv, readTier(buf), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static int readTier(final RegistryFriendlyByteBuf buf) {
        // The position must still be read so the tier that follows it is read from the right place
        // in the buffer.
        buf.readBlockPos(); // the position is not needed on the client
        return buf.readVarInt();
    }

    /** Server side from the live block entity. */
    public ElectricFurnaceMenu(
            final int id,
            final Inventory inv,
            final int tierNumber,
            final MachineSlots slots,
            final ContainerData data,
            final BlockPos pos
    ) {
        super(FactoryContent.FURNACE_MENU.get(), id);
        this.tier = FurnaceTier.of(tierNumber);
        this.data = data;
        // The client has no position, so stillValid gets the NULL access and always passes there.
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        // Data must have exactly DATA_COUNT entries, matching what the block entity's MachineData
        // sends.
        checkContainerDataCount(data, DATA_COUNT);

        // Without a block entity, a stand-in with the same slot layout backs the slots.
        MachineSlots view = slots;
        if (view == null) {
            // This rebuilds the block entity's interleaved layout (even input, odd output) so slot
            // indices agree on both sides.
            final MachineSlots.Role[] roles = new MachineSlots.Role[tier.lanes() * 2];
            for (int i = 0; i < roles.length; i++) {
                roles[i] = i % 2 == 0 ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
            }
            view = new MachineSlots(() -> {}, roles);
        }
        // Machine slots come first in the menu, then the 36 player inventory slots, which is the
        // range quickMoveStack works in.
        this.machineSlots = tier.lanes() * 2;
        for (int lane = 0; lane < tier.lanes(); lane++) {
            final int y = laneY(lane, tier.lanes());
            addSlot(new ResourceHandlerSlot(view, view::set, lane * 2, INPUT_X, y));
            addSlot(new ResourceHandlerSlot(view, view::set, lane * 2 + 1, OUTPUT_X, y));
        }
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    /** Screen y of a lane's slots, spaced around {@link #LANE_Y}. */
    public static int laneY(final int lane, final int lanes) {
        // Lanes center on LANE_Y using integer division. With 3 lanes the y values are 32, 54 and
        // 76. With 2 lanes the center is lane 0, so they are 54 and 76.
        return LANE_Y + (lane - (lanes - 1) / 2) * LANE_STEP;
    }

    public FurnaceTier tier() {
        return tier;
    }

    public int progress() {
        return data.get(PROGRESS);
    }

    public int total() {
        // At least 1 is returned so a screen dividing progress by total never divides by zero
        // before the data syncs.
        return Math.max(1, data.get(TOTAL));
    }

    public ElectricFurnaceBlockEntity.Status status() {
        final ElectricFurnaceBlockEntity.Status[] values = ElectricFurnaceBlockEntity.Status.values();
        // The ordinal is clamped so an out-of-range synced value cannot index outside Status.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    /** The furnace's current power draw in watts. */
    public float watts() {
        return data.get(DECIWATTS) / 10.0f;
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

    public ItemStack input(final int lane) {
        return slots.get(lane * 2).getItem();
    }

    public ItemStack output(final int lane) {
        return slots.get(lane * 2 + 1).getItem();
    }

    @Override
    public boolean stillValid(final Player player) {
        // The menu stays open only while the furnace is still there and the player is within 8
        // blocks of its center (64 is 8 squared).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof ElectricFurnaceBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        final ItemStack copy = stack.copy();
        final int playerStart = machineSlots;
        final int playerEnd = machineSlots + 36;
        if (index < machineSlots) {
            // Machine slots move into the player inventory filling from its end.
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Shift-clicking from the player inventory fills the lane inputs that accept the stack, never the outputs.
            boolean moved = false;
            for (int lane = 0; lane < tier.lanes() && !stack.isEmpty(); lane++) {
                // mayPlace checks each input slot's filter before the move; each move targets just
                // that one input slot.
                if (slots.get(lane * 2).mayPlace(stack)) {
                    moved |= moveItemStackTo(stack, lane * 2, lane * 2 + 1, false);
                }
            }
            // When no input accepted anything, EMPTY is returned so the shift-click stops.
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
