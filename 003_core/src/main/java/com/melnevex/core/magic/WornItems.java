package com.melnevex.core.magic;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What the modpack counts as what a caster is wearing.
 *
 * <p>Nothing is installed by default, and {@link #NONE} is used instead. Another mod supplies the
 * real answer through {@link #install}.
 */
@FunctionalInterface
public interface WornItems {

	/** Whatever goes on a player rather than in their hand. */
	List<ItemStack> worn(Player player);

	/** Reports nothing worn. */
	WornItems NONE = player -> List.of();

	static WornItems get() {
		var installed = Holder.INSTALLED.get();
		// Never returns null: falls back to NONE, which reports nothing worn.
		return installed != null ? installed : NONE;
	}

	static void install(WornItems worn) {
		// Replaces whatever was installed before; there is no swap to restore the previous value.
		Holder.INSTALLED.set(worn);
	}

	final class Holder {
		private static final AtomicReference<WornItems> INSTALLED = new AtomicReference<>();

		private Holder() {
		}
	}
}
