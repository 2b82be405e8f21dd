/*
 * Builds the lab's screen from two sources. The lab's fourteen slots come first, then the player's
 * 36 inventory slots, and the lab's nine readings are synchronised through data slots. On the
 * server it wraps the block entity itself. On the client the buffer constructor substitutes an
 * empty SimpleContainer and SimpleContainerData, which the sync fills, and takes the block
 * position from the buffer. Blueprint buttons take effect only in the server copy, where the
 * container is the block entity.
 */
package com.melnevex.tech.electronics;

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
 * The electronics lab's screen: its fourteen slots ({@link SmallElectronicsLabBlockEntity} names
 * them), the player's inventory, and its readings. A button id is a blueprint's place in
 * {@link Blueprint#all()}: it selects that blueprint if the player knows it.
 */
public final class SmallElectronicsLabMenu extends AbstractContainerMenu {
    /** Screen positions of the lab's slots, by slot index. */
    public static final int[][] POS = {
            {110, 40}, {128, 40}, {222, 40},                // blank board, etchant, etched board
            {110, 108}, {128, 108}, {146, 108}, {222, 108}, // salt, iron, water, etchant made
            {110, 58}, {128, 58}, {146, 58}, {164, 58}, {182, 58}, {200, 58}, // parts
            {222, 132}                                       // salvage
    };
    /**
     * Top-left corner of the player-inventory grid.
     */
    public static final int INVENTORY_X = 48, INVENTORY_Y = 160;
    /** Data: status, progress (0-100), chemistry (0-80), selected, known mask, draw (dW), stored J, capacity J, supplied. */
    public static final int DATA_COUNT = 9;

    private final Container lab;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * Client-side constructor.
     */
    public SmallElectronicsLabMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(SmallElectronicsLabBlockEntity.SLOTS), new SimpleContainerData(DATA_COUNT),
                buf.readBlockPos());
    }

    public SmallElectronicsLabMenu(int id, Inventory inventory, Container lab, ContainerData data, BlockPos pos) {
        super(ElectronicsContent.LAB_MENU.get(), id);
        this.lab = lab;
        this.data = data;
        // The client copy has no block entity, so it gets ContainerLevelAccess.NULL.
        this.access = lab instanceof SmallElectronicsLabBlockEntity
                ? ContainerLevelAccess.create(inventory.player.level(), pos) : ContainerLevelAccess.NULL;
        checkContainerSize(lab, SmallElectronicsLabBlockEntity.SLOTS);
        checkContainerDataCount(data, DATA_COUNT);
        for (int i = 0; i < SmallElectronicsLabBlockEntity.SLOTS; i++) {
            // Each slot defers to the container's canPlaceItem for that index, so the lab's slot
            // rules apply to clicks and shift-moves.
            addSlot(new Slot(lab, i, POS[i][0], POS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return container.canPlaceItem(getContainerSlot(), stack);
                }
            });
        }
        // Player slots follow the lab slots: indices 14 to 49, which quickMoveStack relies on.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public SmallElectronicsLabBlockEntity.Status status() {
        var all = SmallElectronicsLabBlockEntity.Status.values();
        // An ordinal outside the enum falls back to NO_BLUEPRINT.
        int i = data.get(0);
        return i >= 0 && i < all.length ? all[i] : SmallElectronicsLabBlockEntity.Status.NO_BLUEPRINT;
    }

    public int progress() { return data.get(1); }
    public int chemistry() { return data.get(2); }
    public int selected() { return data.get(3); }
    /**
     * Only bits 0 to 30 are tested, so blueprint 31 and later are never shown as known. Example: a
     * mask of 0b101 knows blueprints 0 and 2.
     */
    public boolean knows(int blueprint) { return blueprint >= 0 && blueprint < 31 && (data.get(4) & (1 << blueprint)) != 0; }
    /**
     * The reading is in tenths of a watt, so 200 becomes 20.0.
     */
    public float watts() { return data.get(5) / 10f; }
    public int storedJoules() { return data.get(6); }
    public int capacityJoules() { return data.get(7); }
    public boolean supplied() { return data.get(8) != 0; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects button ids outside Blueprint.all() and any click handled where the container is
        // not the block entity.
        if (!(lab instanceof SmallElectronicsLabBlockEntity be) || id < 0 || id >= Blueprint.all().size()) return false;
        Blueprint b = Blueprint.all().get(id);
        // Knowledge is checked again here, on the player sending the click, before the lab is
        // changed.
        if (!BlueprintKnowledge.knows(player, b)) return false;
        be.select(id, player);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, SmallElectronicsLabBlockEntity.class);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int n = SmallElectronicsLabBlockEntity.SLOTS;
        return MachineMenus.quickMove(slots, index, (stack, i) -> {
            // From a lab slot, the stack moves into the 36 player slots, filling from the end.
            if (i < n) return moveItemStackTo(stack, n, n + 36, true);
            boolean moved = false;
            // From the player inventory, each lab slot that accepts the stack is tried in index
            // order. An etchant stack, for example, fills slot 1 first, then slot 6.
            for (int j = 0; j < n && !stack.isEmpty(); j++) {
                if (slots.get(j).mayPlace(stack)) moved |= moveItemStackTo(stack, j, j + 1, false);
            }
            return moved;
        });
    }
}
