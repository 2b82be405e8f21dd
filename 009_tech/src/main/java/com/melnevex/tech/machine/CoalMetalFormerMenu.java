/*
 * Builds the former's screen on both sides. The server passes the block entity and its live data;
 * the client builds a blank three-slot container and twelve-entry data, which the synced slot and
 * data updates then fill. Slots 0 to 2 are the input, fuel and output, and slots 3 to 38 are the
 * player's inventory. Button clicks reach the block entity only on the server, where the container
 * is the former itself.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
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
 * The former's screen: its input, fuel and output slots, the player's inventory and the former's
 * readings ({@link CoalMetalFormerBlockEntity#data}). Buttons 0 to 2 choose the process
 * ({@link FormingRecipe} ordinals); buttons 10 to 15 step a face's port mode.
 */
public final class CoalMetalFormerMenu extends AbstractContainerMenu {
    /**
     * Slot positions, in pixels, on the screen texture.
     */
    public static final int INPUT_X = 56, INPUT_Y = 17, FUEL_X = 56, FUEL_Y = 53, OUTPUT_X = 116, OUTPUT_Y = 35;
    public static final int INVENTORY_X = 8, INVENTORY_Y = 84;
    /**
     * First port button id: button 10 plus a face's ordinal in MachineFace.values().
     */
    public static final int PORT_BUTTONS = 10;

    private final Container former;
    private final ContainerLevelAccess access;

    /** The client side, from the opening buffer's position. */
    public CoalMetalFormerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Client side: the position is read from the buffer that openContainer wrote.
        this(id, inventory, new SimpleContainer(3), new SimpleContainerData(CoalMetalFormerBlockEntity.DATA_COUNT),
                buf.readBlockPos());
    }

    public CoalMetalFormerMenu(int id, Inventory inventory, Container former, ContainerData data, BlockPos pos) {
        super(MelneVexTech.FORMER_MENU.get(), id);
        this.former = former;
        // Only the server side has a real block entity; the client gets NULL access, and
        // MachineMenus.stillValid then returns its default of true.
        this.access = former instanceof CoalMetalFormerBlockEntity
                ? ContainerLevelAccess.create(inventory.player.level(), pos) : ContainerLevelAccess.NULL;
        // Both checks fail fast if the container or the data is smaller than the former's layout.
        checkContainerSize(former, 3);
        checkContainerDataCount(data, CoalMetalFormerBlockEntity.DATA_COUNT);
        addSlot(new Slot(former, CoalMetalFormerBlockEntity.INPUT, INPUT_X, INPUT_Y));
        // Only items with a burn time go in the fuel slot.
        addSlot(new Slot(former, CoalMetalFormerBlockEntity.FUEL, FUEL_X, FUEL_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CoalGeneratorBlockEntity.fuelTicks(stack) > 0;
            }
        });
        // The output slot can only be taken from.
        addSlot(new Slot(former, CoalMetalFormerBlockEntity.OUTPUT, OUTPUT_X, OUTPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        // Registers the twelve readings so the server sends their changes to the client.
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is a SimpleContainer, so this returns false there.
        if (!(former instanceof CoalMetalFormerBlockEntity be)) return false;
        // Ids 0 to 2 choose FormingRecipe.values()[id].
        if (id >= 0 && id < FormingRecipe.values().length) {
            be.select(FormingRecipe.values()[id]);
            return true;
        }
        // Ids 10 to 15 step a face's mode: id 12, for example, cycles MachineFace.values()[2].
        if (id >= PORT_BUTTONS && id < PORT_BUTTONS + MachineFace.values().length) {
            be.ports().cycle(MachineFace.values()[id - PORT_BUTTONS]);
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, CoalMetalFormerBlockEntity.class);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return MachineMenus.quickMove(slots, index, (stack, i) -> {
            // Shift-clicking a machine slot (0 to 2) moves the stack into the player's slots 3 to
            // 38, filling from the end.
            if (i < 3) return moveItemStackTo(stack, 3, 39, true);
            // From the player's inventory, fuel goes to slot 1 and anything else to the input slot
            // 0.
            if (CoalGeneratorBlockEntity.fuelTicks(stack) > 0) return moveItemStackTo(stack, 1, 2, false);
            return moveItemStackTo(stack, 0, 1, false);
        });
    }
}
