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
 * Every machine fills the same layout.
 */
public final class SteamMenu extends AbstractContainerMenu {

    public static final int STATUS = 0;
    /** Power in tenths of a watt (turbine) or heat in percent (boiler). */
    public static final int POWER = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    /** The machine's main tank, mB: steam in the turbine and boiler, water in the pump. */
    public static final int TANK_MB = 4;
    /** mB per second moved. */
    public static final int RATE = 5;
    /** Rotor spin or fire, 0 to 100. */
    public static final int SPIN = 6;
    /** Setup steps done, one bit each. */
    public static final int SETUP = 7;
    public static final int DATA_COUNT = 8;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: empty data filled by sync. */
    public SteamMenu(MenuType<SteamMenu> type, int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(type, id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public SteamMenu(MenuType<?> type, int id, ContainerData data, ContainerLevelAccess access) {
        super(type, id);
        checkContainerDataCount(data, DATA_COUNT);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public boolean setup(int step) {
        return (data.get(SETUP) & (1 << step)) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof SteamMachineBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
