/*
 * Shows an item tank group's totals and merged contents in a menu with no slots. On the server,
 * the second constructor computes six values live from the TankGroup at the position whenever the
 * data slots are read, and the menu syncs them to the client. On the client, the first constructor
 * reads the one-off snapshot that writeSnapshot wrote: the position, then at most 27 kinds with
 * counts, in the same order. Its data slots start blank and are filled by that sync. merged and
 * contents combine every member's slots into one entry per item and component set.
 */
package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.tech.machine.base.MachineMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Group readout for item tanks, the twin of {@link FluidTankMenu}: the whole connected tank's
 * numbers from any member, and its contents merged by kind, largest first. No slots.
 */
public final class ItemTankMenu extends AbstractContainerMenu {

    /**
     * Indices into data; the server's get switch and the accessors at the bottom must use the same
     * numbers, and DATA_COUNT is how many there are.
     */
    public static final int ONLINE = 0;
    public static final int USED = 1;
    public static final int CAPACITY = 2;
    public static final int BLOCKS = 3;
    public static final int KINDS = 4;
    public static final int DECIWATTS = 5;
    public static final int DATA_COUNT = 6;
    /** Kinds the opening snapshot carries at most. */
    public static final int MAX_ENTRIES = 27;

    /** One kind of item in the group and how many of it. */
    public record Entry(ItemStack item, int count) {}

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<Entry> entries;

    /** Client side, from the opening snapshot ({@link #writeSnapshot}). */
    public ItemTankMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(LogisticsContent.TANK_MENU.get(), id);
        // The anchor position is read only to consume it, so that the entry count is read from the
        // right place in the buffer.
        buf.readBlockPos();
        int count = buf.readVarInt();
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The item is decoded before its count, mirroring the encode order in writeSnapshot.
            entries.add(new Entry(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt()));
        }
        this.data = new SimpleContainerData(DATA_COUNT);
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server side: the live group at {@code pos}. */
    public ItemTankMenu(int id, Inventory inv, BlockPos pos) {
        super(LogisticsContent.TANK_MENU.get(), id);
        // The server menu keeps no entry list; the client's list comes from the snapshot.
        this.entries = List.of();
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        ServerLevel level = (ServerLevel) inv.player.level();
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                // The group is looked up afresh on each read, so the values follow the group as it
                // changes, and every value is 0 while there is no group.
                TankGroup g = TankGroup.of(level, pos);
                if (g == null) return 0;
                return switch (index) {
                    case ONLINE -> g.online() ? 1 : 0;
                    // Each value is capped at 32767, the largest positive short, since menu data
                    // slots are synced as shorts: 40000 items used shows as 32767.
                    case USED -> Math.min(32767, g.capacityAndUsed(level)[1]);
                    case CAPACITY -> Math.min(32767, g.capacityAndUsed(level)[0]);
                    case BLOCKS -> Math.min(32767, g.size());
                    // This rebuilds the merged list on every read of the kinds slot.
                    case KINDS -> Math.min(32767, merged(level, g).size());
                    // Milliwatts divided by 100 gives tenths of a watt: 12345 mW becomes 123,
                    // which watts() shows as 12.3.
                    case DECIWATTS -> (int) Math.min(32767L, g.drawMilliwatts() / 100);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {}

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        addDataSlots(this.data);
    }

    /** The group's contents merged by kind, largest first. */
    static List<Entry> contents(ServerLevel level, BlockPos pos) {
        TankGroup group = TankGroup.of(level, pos);
        if (group == null) return new ArrayList<>();
        List<Entry> merged = merged(level, group);
        // Descending by count; List.sort is stable, so kinds with equal counts keep their
        // first-met order.
        merged.sort((a, b) -> Integer.compare(b.count(), a.count()));
        return merged;
    }

    /** The group's contents merged by kind, in the order first met (the kind count needs no sort). */
    private static List<Entry> merged(ServerLevel level, TankGroup group) {
        List<Entry> merged = new ArrayList<>();
        for (BlockPos member : group.members()) {
            // A member whose block entity is not an item tank is skipped.
            if (!(level.getBlockEntity(member) instanceof ItemTankBlockEntity tank)) continue;
            for (int i = 0; i < tank.storage().capacity(); i++) {
                ItemStack s = tank.storage().stack(i);
                if (s.isEmpty()) continue;
                int at = -1;
                for (int k = 0; k < merged.size(); k++) {
                    // Kinds match by item and components, so the same item with different
                    // components stays a separate entry.
                    if (ItemStack.isSameItemSameComponents(merged.get(k).item(), s)) at = k;
                }
                // A new kind stores a one-count copy as its key and carries the count separately:
                // 40 stone in one member and 30 in another give a single entry of stone, 70.
                if (at < 0) merged.add(new Entry(s.copyWithCount(1), s.getCount()));
                else merged.set(at, new Entry(merged.get(at).item(), merged.get(at).count() + s.getCount()));
            }
        }
        return merged;
    }

    /** Server-side snapshot for the opening: anchor position, then the largest kinds and their counts. */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, ServerLevel level, BlockPos pos) {
        buf.writeBlockPos(pos);
        List<Entry> all = contents(level, pos);
        // Only the 27 largest kinds are sent, so the KINDS value can exceed the size of the
        // client's entries list.
        int n = Math.min(MAX_ENTRIES, all.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, all.get(i).item());
            buf.writeVarInt(all.get(i).count());
        }
    }

    public List<Entry> entries() { return entries; }
    public boolean online() { return data.get(ONLINE) != 0; }
    public int used() { return data.get(USED); }
    public int capacity() { return data.get(CAPACITY); }
    public int blocks() { return data.get(BLOCKS); }
    public int kinds() { return data.get(KINDS); }
    public float watts() { return data.get(DECIWATTS) / 10f; }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, ItemTankBlockEntity.class);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
