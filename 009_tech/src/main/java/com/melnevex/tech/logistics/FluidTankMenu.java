/*
 * Builds a slotless readout of a whole tank group, which any member can open. The client
 * constructor decodes the snapshot that writeSnapshot produces: the position, a count, then name,
 * liquid code and amount for each entry. The server constructor exposes six values that are
 * recomputed from the group on every read and synced through the data slots. The accessors read
 * those slots through the index constants. A third constructor builds a menu from given entries
 * and data without a world.
 */
package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * Group readout: reports the whole connected tank, the same numbers from any member. The menu has no
 * slots. Buckets are whole-bucket integers; blocks = the physical group size.
 */
public final class FluidTankMenu extends AbstractContainerMenu {

    public static final int WIDTH = 224;
    public static final int HEIGHT = 150;

    /**
     * Indices into the synced data; DATA_COUNT must stay equal to the number of indices.
     */
    public static final int ONLINE = 0;
    public static final int BUCKETS = 1;
    public static final int CAPACITY = 2;
    public static final int BLOCKS = 3;
    public static final int FEEDERS = 4;
    public static final int DECIWATTS = 5; // tenths of a watt
    public static final int DATA_COUNT = 6;

    /** One fluid in the header — display data only. */
    public record Entry(Component name, int liquid, int amount) {}

    private final ContainerData data;
    private final ContainerLevelAccess access;
    /** Per-fluid group contents; filled on the client from the opening snapshot. */
    private final List<Entry> entries;

    /** Client side, from the synced snapshot ({@link #writeSnapshot}). */
    public FluidTankMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        // The position must still be consumed so that the following reads line up with what
        // writeSnapshot wrote.
        buf.readBlockPos(); // anchor position, not needed on the client
        int count = buf.readVarInt();
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates the arguments left to right, matching the writer's order of name,
            // liquid code, then amount.
            entries.add(new Entry(ComponentSerialization.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt()));
        }
        // Values start at zero and are filled in by the data-slot sync from the server.
        this.data = new SimpleContainerData(DATA_COUNT);
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server side: opened by the block for the clicked container. */
    public FluidTankMenu(int id, Inventory inv, BlockPos pos) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        this.entries = List.of(); // the server reads live data from the world instead
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        ServerLevel level = (ServerLevel) inv.player.level();
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                // Each read looks up the group again and recomputes capacity and used, so every
                // index fetch reflects current world contents.
                TankGroup g = TankGroup.fluidAt(level, pos);
                if (g == null) return 0;
                int[] cu = g.capacityAndUsed(level);
                return switch (index) {
                    case ONLINE -> g.online() ? 1 : 0;
                    // Integer division drops partial buckets, so 1500 mB reads as 1. The cap of
                    // 32767 keeps values within the short range that container data sync carries;
                    // for example, 40,000,000 mB gives 40000 buckets, capped to 32767.
                    case BUCKETS -> Math.min(32767, cu[1] / FluidType.BUCKET_VOLUME);
                    case CAPACITY -> Math.min(32767, cu[0] / FluidType.BUCKET_VOLUME);
                    case BLOCKS -> Math.min(32767, g.size());
                    case FEEDERS -> g.feeders();
                    // Dividing milliwatts by 100 gives tenths of a watt; for example, 12345 mW
                    // gives 123, which watts() shows as 12.3.
                    case DECIWATTS -> (int) Math.min(32767L, g.drawMilliwatts() / 100);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        addDataSlots(this.data);
    }

    /** Builds a menu from given entries and data, without a world. */
    public FluidTankMenu(int id, List<Entry> entries, ContainerData data) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        this.entries = entries;
        this.data = data;
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server-side panel snapshot: anchor pos, then this group's current contents merged and capped at 4. */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, ServerLevel level, BlockPos pos) {
        buf.writeBlockPos(pos);
        Map<FluidResource, Integer> merged = new LinkedHashMap<>();
        TankGroup group = TankGroup.fluidAt(level, pos);
        if (group != null) {
            // Amounts are summed per fluid across every member that holds any. The LinkedHashMap
            // keeps first-seen order, and the stable sort leaves equal amounts in that order.
            for (BlockPos member : group.members()) {
                if (level.getBlockEntity(member) instanceof FluidTankBlockEntity tank
                        && tank.storage().amount() > 0) {
                    merged.merge(tank.storage().fluid(), tank.storage().amount(), Integer::sum);
                }
            }
        }
        List<Map.Entry<FluidResource, Integer>> sorted = new ArrayList<>(merged.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue())); // dominant fluid first
        // At most four fluids are sent; with six distinct fluids, only the four largest are
        // written.
        int n = Math.min(4, sorted.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Fluid fluid = sorted.get(i).getKey().getFluid();
            ComponentSerialization.STREAM_CODEC.encode(buf, sorted.get(i).getKey().getHoverName());
            // Uses the same codes as the LIQUID block property, so the client can tint the entry
            // the way the block renders.
            buf.writeVarInt(FluidTankBlockEntity.liquidOf(fluid));
            buf.writeVarInt(sorted.get(i).getValue());
        }
    }

    /** The contents panel: capped per-fluid lines. */
    public List<Entry> entries() {
        return entries;
    }

    public boolean online() {
        return data.get(ONLINE) != 0;
    }

    public int buckets() {
        return data.get(BUCKETS);
    }

    public int capacity() {
        return data.get(CAPACITY);
    }

    public int blocks() {
        return data.get(BLOCKS);
    }

    public int feeders() {
        return data.get(FEEDERS);
    }

    public float watts() {
        return data.get(DECIWATTS) / 10f;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client, access is NULL and the default true applies. On the server, the menu
        // stays open only while a tank entity remains at the position and the player is within 8
        // blocks (64 = 8 squared) of its centre.
        return access.evaluate(
                (level, pos) -> level.getBlockEntity(pos) instanceof FluidTankBlockEntity
                        && player.distanceToSqr(
                                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                                <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no slots
    }
}
