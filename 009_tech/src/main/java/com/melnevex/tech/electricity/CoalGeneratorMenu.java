/*
 * Builds the generator's screen on both sides. The server passes the block entity's own fuel
 * container and data, while the client builds an empty one-slot container and seven data entries,
 * which are filled by syncing. Slot 0 is the fuel slot and slots 1 to 36 are the player inventory,
 * which is the layout quickMoveStack relies on. The getters read the data entries in the order the
 * block entity adds them.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.machine.base.MachineMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The generator's screen: its fuel slot, the player's inventory, and its readings
 * ({@link CoalGeneratorBlockEntity#data}): coal burn left and total, output voltage and current,
 * stored and capacity joules, burning.
 */
public final class CoalGeneratorMenu extends AbstractContainerMenu {
    public static final int FUEL_X = 80, FUEL_Y = 53;
    public static final int INVENTORY_X = 8, INVENTORY_Y = 84;

    private final Container fuel;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** The client side, from the opening buffer's position. */
    public CoalGeneratorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(CoalGeneratorBlockEntity.DATA_COUNT), buf.readBlockPos());
    }

    public CoalGeneratorMenu(int id, Inventory inventory, Container fuel, ContainerData data, BlockPos pos) {
        super(ElectricityContent.GENERATOR_MENU.get(), id);
        this.fuel = fuel;
        this.data = data;
        // Only the server ties the access to the world and position; the client gets NULL.
        this.access = inventory.player.level().isClientSide() ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inventory.player.level(), pos);
        // Fails early if the data has fewer than seven entries.
        checkContainerDataCount(data, CoalGeneratorBlockEntity.DATA_COUNT);
        addSlot(new Slot(fuel, 0, FUEL_X, FUEL_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // This is the same fuel rule as the block entity's own container: coal, charcoal
                // or a coal block.
                return CoalGeneratorBlockEntity.fuelTicks(stack) > 0;
            }
        });
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    /** Ticks left on the burning coal. */
    public int fuel() { return data.get(0); }
    public int fuelTotal() { return data.get(1); }
    public int millivolts() { return data.get(2); }
    public int milliamps() { return data.get(3); }
    /**
     * Stored energy is in whole joules, so 48500 mJ reads as 48.
     */
    public int storedJoules() { return data.get(4); }
    public int capacityJoules() { return data.get(5); }
    /**
     * Any nonzero flag means coal is burning.
     */
    public boolean burning() { return data.get(6) != 0; }

    /** What waits in the fuel slot. */
    public ItemStack fuelStack() {
        return fuel.getItem(0);
    }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, CoalGeneratorBlockEntity.class);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // From the fuel slot, the stack goes to inventory slots 1 to 36, filled from the end. From
        // the inventory, only items with burn ticks move into slot 0.
        return MachineMenus.quickMove(slots, index, (stack, i) -> i == 0
                ? moveItemStackTo(stack, 1, 37, true)
                : CoalGeneratorBlockEntity.fuelTicks(stack) > 0 && moveItemStackTo(stack, 0, 1, false));
    }
}
