/*
 * The gateway's window, built two ways: the server passes the block entity's live data and its
 * level, while the client gets blank data sized DATA_COUNT plus a position and world name read
 * from the buffer. addDataSlots keeps the nine values in step, and the world name is fixed when
 * the window opens.
 */
package com.melnevex.tech.reality;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The window into the heart. A {@link ContainerData} so it syncs itself; the value indices
 * are this class's own, named once.
 */
public final class GatewayMenu extends AbstractContainerMenu {

    /**
     * These indices follow the order of the gateway's MachineData entries: status first, setup
     * last.
     */
    public static final int STATUS = 0;
    public static final int STORED_J = 1;
    public static final int CAPACITY_J = 2;
    public static final int SUPPLIED = 3;
    public static final int FRAME = 4;
    public static final int OPEN = 5;
    public static final int DECIWATTS = 6;
    public static final int AIMED = 7;
    /** Bit flags for the setup the gateway found around it. */
    public static final int SETUP = 8;
    public static final int DATA_COUNT = 9;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final String world;

    public GatewayMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The position is read before the name. With no level, access is NULL, so stillValid falls
        // back to true.
        this(id, new SimpleContainerData(DATA_COUNT), buf.readBlockPos(), buf.readUtf(), null);
    }

    public GatewayMenu(int id, ContainerData data, BlockPos pos, String world, Level level) {
        super(RealityContent.GATEWAY_MENU.get(), id);
        this.data = data;
        this.world = world;
        this.access = level == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(level, pos);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public String world() {
        return world;
    }

    public GatewayBlockEntity.Status status() {
        GatewayBlockEntity.Status[] values = GatewayBlockEntity.Status.values();
        // A value outside the enum is clamped rather than thrown: 9 reads as BLOCKED and -1 as
        // NO_FRAME.
        return values[Math.clamp(get(STATUS), 0, values.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is eight blocks squared, measured to the block's centre.
        return access.evaluate((level, p) -> level.getBlockEntity(p) instanceof GatewayBlockEntity
                && player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no item slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
