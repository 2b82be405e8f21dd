package com.melnevex.tech.reality;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

import org.jspecify.annotations.Nullable;

/** The matter printer's screen: no slots, only its readings ({@link MatterPrinterBlockEntity#data}). */
public final class MatterPrinterMenu extends RealityReadingsMenu<MatterPrinterBlockEntity.Status> {
    /**
     * This must equal the number of entries in MatterPrinterBlockEntity.data: status, stored,
     * capacity, queued, placed, broken, supplied, tokens.
     */
    public static final int DATA_COUNT = 8;

    /** Client side: the position comes from the opening buffer. */
    public MatterPrinterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, null, null);
        // The position is read to use up the opening buffer; the client menu has no level access
        // to check it against.
        buf.readBlockPos();
    }

    public MatterPrinterMenu(int id, Inventory inventory, @Nullable ContainerData data, @Nullable BlockPos pos) {
        super(RealityContent.PRINTER_MENU.get(), id, inventory, data, pos, DATA_COUNT, MatterPrinterBlockEntity.Status.values(), MatterPrinterBlockEntity.class);
    }
}
