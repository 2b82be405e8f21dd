package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.RpgData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The gear GUI: ten ring slots, an amulet slot and a belt slot above the
 * player inventory. Shift-click moves an item from the inventory into the
 * first fitting gear slot. */
public final class GearMenu extends AbstractContainerMenu {
	public static final int WIDTH = 236;
	public static final int HEIGHT = 232;
	public static final int LEFT_HAND_X = 12;
	public static final int RIGHT_HAND_X = 34;
	public static final int HAND_Y = 34;
	public static final int AMULET_X = 128;
	public static final int AMULET_Y = 34;
	public static final int BELT_X = 150;
	public static final int BELT_Y = 34;
	public static final int INVENTORY_X = 37;
	public static final int INVENTORY_Y = 150;

	private final Player player;

	/** Client-side constructor, backed by a plain container. */
	public GearMenu(int id, Inventory inv) {
		// The twelve slots match the server-side Worn container: ten rings, then the amulet, then
		// the belt.
		this(id, inv, new SimpleContainer(RpgData.GEAR_SLOTS));
	}

	/** Server-side opener: slots read and write the player's worn gear list
	 * directly. */
	public static GearMenu server(int id, Inventory inv, ServerPlayer player) {
		return new GearMenu(id, inv, new Worn(player));
	}

	private GearMenu(int id, Inventory inv, Container gear) {
		super(GearContent.GEAR_MENU.get(), id);
		this.player = inv.player;
		// Two vertical columns of five ring slots.
		for (int i = 0; i < RpgData.RINGS; i++) {
			// Slots 0 to 4 form the left column and 5 to 9 the right, 20 pixels apart. For
			// example, slot 7 sits at (34, 74). The +1 offsets place each item inside its slot
			// frame.
			int x = i < 5 ? LEFT_HAND_X : RIGHT_HAND_X, y = HAND_Y + i % 5 * 20;
			addSlot(new GearSlot(gear, i, x + 1, y + 1, GearItem.Kind.RING));
		}
		addSlot(new GearSlot(gear, RpgData.AMULET, AMULET_X + 1, AMULET_Y + 1, GearItem.Kind.AMULET));
		addSlot(new GearSlot(gear, RpgData.BELT, BELT_X + 1, BELT_Y + 1, GearItem.Kind.BELT));
		// The player inventory slots start at menu index 12, which quickMoveStack depends on.
		addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
	}

	/** Holds a single gear item of the matching kind. */
	public static final class GearSlot extends Slot {
		public final GearItem.Kind kind;
		GearSlot(Container container, int index, int x, int y, GearItem.Kind kind) {
			super(container, index, x, y);
			this.kind = kind;
		}
		@Override public boolean mayPlace(ItemStack stack) {
			return stack.getItem() instanceof GearItem g && g.kind() == kind;
		}
		/**
		 * Caps the gear slot at one item even if the item itself could stack higher.
		 */
		@Override public int getMaxStackSize() { return 1; }
	}

	/** Container view over RpgData.gear(); setItem and removeItem rebuild
	 * the gear modifiers. */
	private static final class Worn implements Container {
		private final ServerPlayer player;
		Worn(ServerPlayer player) { this.player = player; }

		private List<ItemStack> slots() {
			return RpgData.gear(player);
		}

		@Override public int getContainerSize() { return RpgData.GEAR_SLOTS; }
		/**
		 * Checks the live worn list on every call, since this view keeps no copy of its own.
		 */
		@Override public boolean isEmpty() {
			return slots().stream().allMatch(ItemStack::isEmpty);
		}
		@Override public ItemStack getItem(int slot) { return slots().get(slot); }

		@Override public ItemStack removeItem(int slot, int count) {
			ItemStack s = slots().get(slot);
			if (s.isEmpty()) return ItemStack.EMPTY;
			// Splitting the stored stack changes the worn list in place. setChanged then rebuilds
			// the gear modifiers.
			ItemStack out = s.split(count);
			setChanged();
			return out;
		}

		/**
		 * Removes the item without calling setChanged, so the gear modifiers are not rebuilt here.
		 */
		@Override public ItemStack removeItemNoUpdate(int slot) {
			ItemStack s = slots().get(slot);
			slots().set(slot, ItemStack.EMPTY);
			return s;
		}

		@Override public void setItem(int slot, ItemStack stack) {
			slots().set(slot, stack);
			setChanged();
		}

		/**
		 * Every change rebuilds the whole gear layer from the worn slots.
		 */
		@Override public void setChanged() { GearEffects.apply(player); }

		@Override public boolean stillValid(Player p) {
			return p == player && player.isAlive();
		}

		/**
		 * Also skips the modifier rebuild, the same as removeItemNoUpdate.
		 */
		@Override public void clearContent() {
			for (int i = 0; i < RpgData.GEAR_SLOTS; i++) slots().set(i, ItemStack.EMPTY);
		}
	}

	@Override
	public boolean stillValid(Player p) {
		return p.isAlive();
	}

	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), copy = stack.copy();
		// Indices 0 to 11 are gear slots and 12 to 47 are the 36 player inventory slots.
		int gear = RpgData.GEAR_SLOTS;
		if (index >= gear) {
			// Inventory → first empty gear slot that accepts the item.
			boolean moved = false;
			// Moves one item into the first empty gear slot that accepts it. setByPlayer goes
			// through the slot, so a server-side Worn container rebuilds the modifiers.
			for (int i = 0; i < gear && !stack.isEmpty(); i++) {
				Slot target = slots.get(i);
				if (!target.hasItem() && target.mayPlace(stack)) {
					// Gear slots hold a single item.
					target.setByPlayer(stack.split(1));
					moved = true;
					break;
				}
			}
			if (!moved) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, gear, gear + 36, true)) return ItemStack.EMPTY;
		// An emptied source slot is cleared. Otherwise it is marked changed so the reduced stack
		// is saved.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return copy;
	}

	public Player player() { return player; }
}
