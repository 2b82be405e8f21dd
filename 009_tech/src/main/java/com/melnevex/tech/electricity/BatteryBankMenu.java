/*
 * Client and server sides of the battery bank screen share six synced integers and have no item
 * slots. The server constructor wraps the block entity's live data. The client constructor starts
 * from zeros that syncing fills in, and has no level access. The accessors turn the raw slots back
 * into enums, joules and watts.
 */
package com.melnevex.tech.electricity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Battery bank screen menu: only synced data slots, no item slots. */
public final class BatteryBankMenu extends AbstractContainerMenu {
	/**
	 * Indices follow the order of the entries in BatteryBankBlockEntity's data, and DATA is their
	 * count.
	 */
	public static final int STATUS = 0;
	public static final int STORED = 1;
	public static final int CAPACITY = 2;
	public static final int DECIWATTS_IN = 3;
	public static final int DECIWATTS_OUT = 4;
	public static final int LINK = 5;
	public static final int DATA = 6;

	private final ContainerData data;
	private final ContainerLevelAccess access;

	public BatteryBankMenu(int id, ContainerData data, ContainerLevelAccess access) {
		super(ElectricityContent.BATTERY_BANK_MENU.get(), id);
		this.data = data;
		this.access = access;
		addDataSlots(data);
	}

	public BatteryBankMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
		this(id, new SimpleContainerData(DATA), ContainerLevelAccess.NULL);
		// The position is read only to consume the screen-opening buffer and is not kept.
		buf.readBlockPos();
	}

	public int get(int index) { return data.get(index); }

	public BatteryBankBlockEntity.Status status() {
		var values = BatteryBankBlockEntity.Status.values();
		// Clamping keeps an unexpected ordinal inside the enum's range.
		return values[Math.clamp(get(STATUS), 0, values.length - 1)];
	}

	public BatteryBankBlockEntity.Link link() {
		var values = BatteryBankBlockEntity.Link.values();
		return values[Math.clamp(get(LINK), 0, values.length - 1)];
	}

	/** Each synced unit is `SYNC_JOULES` joules. */
	public float storedJoules() { return get(STORED) * (float) BatteryBankBlockEntity.SYNC_JOULES; }
	/**
	 * Reads at least one unit, so capacity is never zero, even before the first sync when slots
	 * read 0.
	 */
	public float capacityJoules() { return Math.max(1, get(CAPACITY)) * (float) BatteryBankBlockEntity.SYNC_JOULES; }
	/**
	 * The slots hold deciwatts, so 125 reads as 12.5 W.
	 */
	public float wattsIn() { return get(DECIWATTS_IN) / 10.0F; }
	public float wattsOut() { return get(DECIWATTS_OUT) / 10.0F; }

	@Override
	public boolean stillValid(Player player) {
		// On the client, the NULL access returns the default of true. On the server the bank must
		// still exist and the player must be within 8 blocks (64 is 8 squared) of its centre.
		return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof BatteryBankBlockEntity
			&& player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0D, true);
	}

	/**
	 * With no slots, shift-clicking moves nothing.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
