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

/** The zone projector's screen: no slots, only its readings ({@link ZoneProjectorBlockEntity#data}). */
public final class ZoneProjectorMenu extends AbstractContainerMenu {
    public static final int DATA_COUNT = 9;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: the position comes from the opening buffer. */
    public ZoneProjectorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
        buf.readBlockPos();
    }

    public ZoneProjectorMenu(int id, Inventory inventory, ContainerData data, BlockPos pos) {
        this(id, data, ContainerLevelAccess.create(inventory.player.level(), pos));
    }

    private ZoneProjectorMenu(int id, ContainerData data, ContainerLevelAccess access) {
        super(RealityContent.PROJECTOR_MENU.get(), id);
        this.data = data;
        this.access = access;
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public ZoneProjectorBlockEntity.Status status() {
        ZoneProjectorBlockEntity.Status[] values = ZoneProjectorBlockEntity.Status.values();
        return values[Math.clamp(get(0), 0, values.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof ZoneProjectorBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
