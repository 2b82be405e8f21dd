package com.melnevex.tech.steam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * The readout of a steam machine (pump, boiler, turbine): synced numbers only, no item slots.
 * Every machine fills the same layout: status, power (tenths of a watt, or the boiler's heat in
 * percent), stored and capacity J, main tank mB, mB per second moved, spin or fire 0 to 100, setup
 * steps done one bit each.
 */
public final class SteamMenu extends AbstractContainerMenu {

    /**
     * Eight slots, one for each field of the layout above; every machine must fill all of them.
     */
    public static final int DATA_COUNT = 8;

    private final ContainerLevelAccess access;

    /** Client side: empty data filled by sync. */
    public SteamMenu(MenuType<SteamMenu> type, int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(type, id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public SteamMenu(MenuType<?> type, int id, ContainerData data, ContainerLevelAccess access) {
        super(type, id);
        // Throws when the machine's data holds fewer than eight values, so a short layout fails as
        // the menu opens rather than while it syncs.
        checkContainerDataCount(data, DATA_COUNT);
        this.access = access;
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // With the client's NULL access this is always true. On the server the block must still be
        // a steam machine and the player within 8 blocks (64 is 8 squared) of its centre.
        return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof SteamMachineBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
