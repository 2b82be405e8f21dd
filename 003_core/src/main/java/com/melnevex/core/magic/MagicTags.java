package com.melnevex.core.magic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * MelneVex's own item tag keys.
 */
public final class MagicTags {

	private MagicTags() {}

	/** Worn items that can be imbued. */
	public static final TagKey<Item> IMBUABLE_WORN =
			TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_core", "imbuable_worn"));
}
