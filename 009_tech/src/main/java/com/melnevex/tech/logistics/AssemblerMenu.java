package com.melnevex.tech.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Synced view of an assembler's state, plus the block access for closing the menu when the
 * block goes away. The assembler menu has no slots, so there is nothing to move with
 * shift-click.
 */
public final class AssemblerMenu extends AbstractContainerMenu {

    /** Screen size. */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 190;

    public static final int STATUS = 0;
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int TANK_GROUPS = 5;
    public static final int CRAFTED = 6;
    /** Registry id of the last thing crafted, so the panel can show its icon. */
    public static final int LAST_ITEM = 7;
    public static final int DATA_COUNT = 8;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client constructor. */
    public AssemblerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side syncs data slots into a fresh container and has no world access, so validity
        // checks always pass there.
        this(id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
        // The position is read only to consume the buffer in the order the server wrote it.
        buf.readBlockPos();
    }

    public AssemblerMenu(int id, Inventory inv, ContainerData data, BlockPos pos) {
        this(id, data, ContainerLevelAccess.create(inv.player.level(), pos));
        // Fails fast if the supplied data holds fewer than the eight synced values.
        checkContainerDataCount(data, DATA_COUNT);
    }

    public AssemblerMenu(int id, ContainerData data, ContainerLevelAccess access) {
        super(LogisticsContent.ASSEMBLER_MENU.get(), id);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    /** The synced status, clamped to a known value. */
    public AssemblerBlockEntity.Status status() {
        AssemblerBlockEntity.Status[] values = AssemblerBlockEntity.Status.values();
        // Clamping keeps an out-of-range synced value from indexing past the enum.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    /** Power draw in watts, synced as tenths of a watt. */
    public float watts() {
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

    public int tankGroups() {
        return data.get(TANK_GROUPS);
    }

    public int crafted() {
        return data.get(CRAFTED);
    }

    /** The item last crafted, or empty if nothing has been yet. */
    public ItemStack lastMade() {
        // Registry id 0 is what an unset slot syncs as, which maps to the empty item here.
        return new ItemStack(BuiltInRegistries.ITEM.byId(data.get(LAST_ITEM)));
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof AssemblerBlockEntity
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no slots at all
    }
}
