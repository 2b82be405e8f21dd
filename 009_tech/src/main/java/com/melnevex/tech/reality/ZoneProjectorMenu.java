package com.melnevex.tech.reality;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

import org.jspecify.annotations.Nullable;

/** The zone projector's screen: no slots, only its readings ({@link ZoneProjectorBlockEntity#data}). */
public final class ZoneProjectorMenu extends RealityReadingsMenu<ZoneProjectorBlockEntity.Status> {
    /**
     * How many readings the data holds; handed to the base menu as its count.
     */
    public static final int DATA_COUNT = 9;

    /** Client side: the position comes from the opening buffer. */
    public ZoneProjectorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client side runs without data or position of its own, so both go to the base menu as
        // null.
        this(id, inventory, null, null);
        // Read only so the buffer is consumed as the server wrote it; the position itself is not
        // kept.
        buf.readBlockPos();
    }

    public ZoneProjectorMenu(int id, Inventory inventory, @Nullable ContainerData data, @Nullable BlockPos pos) {
        super(RealityContent.PROJECTOR_MENU.get(), id, inventory, data, pos, DATA_COUNT, ZoneProjectorBlockEntity.Status.values(), ZoneProjectorBlockEntity.class);
    }
}
