/*
 * Carries the balance head's readings to the client as thirty integer data slots and holds no item
 * slots. The server builds it around a live ContainerData and a level access. The client builds it
 * from the opening buffer, reading only the tier, and gets its empty data set filled by sync. The
 * screen reads slots through get, status and setup, and stillValid closes the menu once the head
 * is gone, has changed tier or is out of reach.
 */
package com.melnevex.tech.travel.waterlift;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Synced data slots for the balance head screen. */
public final class BalanceMenu extends AbstractContainerMenu {

    public static final int STATUS = 0;
    public static final int TIER = 1;
    public static final int HAS_A = 2;
    public static final int HAS_B = 3;
    public static final int OFFSET10 = 4;

    /**
     * Several slots hold scaled integers, as the screen decodes them: names ending in 10 are
     * divided by 10, SPEED_CM by 100, the _HJ energies are multiplied by 100 and the _KJ ones by
     * 1000.
     */
    public static final int RUN10 = 5;
    public static final int SPEED_CM = 6;
    public static final int FALLING_A = 7;
    public static final int WATER_A = 8;
    public static final int WATER_B = 9;
    public static final int SIDE_A = 10;
    public static final int SIDE_B = 11;
    public static final int HEAD_MB = 12;
    public static final int HEAD_CAP = 13;
    public static final int NEED = 14;
    public static final int NATURAL = 15;
    public static final int LOW_Y = 16;
    public static final int LOW_KIND = 17;
    public static final int SOURCES = 18;
    public static final int TRIP_WATER_HJ = 19;
    public static final int TRIP_RAISED_HJ = 20;
    public static final int TRIP_FRICTION_HJ = 21;
    public static final int TRIP_BRAKE_HJ = 22;
    public static final int TOTAL_WATER_KJ = 23;
    public static final int TOTAL_RAISED_KJ = 24;
    public static final int TRIPS = 25;
    public static final int SETUP = 26;
    public static final int NEED_Y = 27;
    public static final int LEN_A10 = 28;
    public static final int LEN_B10 = 29;

    /**
     * Must stay one above the highest index; the constructor checks the supplied data against it.
     */
    public static final int DATA_COUNT = 30;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final int tier;

    public BalanceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // On the client the level access is NULL, so stillValid falls back to its default of true
        // there.
        this(id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL, buf.readVarInt());
    }

    public BalanceMenu(int id, ContainerData data, ContainerLevelAccess access, int tier) {
        super(BalanceContent.MENU.get(), id);
        checkContainerDataCount(data, DATA_COUNT);
        this.data = data;
        this.access = access;
        this.tier = tier;
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public int tier() {
        return tier;
    }

    public BalanceHeadBlockEntity.Status status() {
        BalanceHeadBlockEntity.Status[] all = BalanceHeadBlockEntity.Status.values();
        // Clamping maps an out-of-range ordinal to the first or last status instead of throwing.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public boolean setup(int step) {
        // Setup steps are packed as bits, so a SETUP value of 5 (binary 101) marks steps 0 and 2
        // as done.
        return (data.get(SETUP) & (1 << step)) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> {
            if (level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head
                    && head.tier().tier().number() == tier) {
                // 64 is a squared distance, so the player must stay within 8 blocks of the block's
                // centre.
                return player.distanceToSqr(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
            }
            return false;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no item slots, so shift-clicking has nothing to move.
        return ItemStack.EMPTY;
    }
}
