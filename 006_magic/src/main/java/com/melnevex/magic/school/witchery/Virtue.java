package com.melnevex.magic.school.witchery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Herbal virtues. Each has a colour and an item tag `melnevex_magic:virtues/<id>` naming the
/// items that carry it.
public enum Virtue {
	SOOTHING(0xFFE8D86A),
	SWEET(0xFFF2A65A),
	WARMING(0xFFE0663A),
	RESTFUL(0xFFB9A3F0),
	BRIGHT(0xFFF4EAA0),
	BITTER(0xFF7C9A4A),
	CLEAN(0xFF7BD6C0),
	WARDING(0xFFB0B8C4);

	private final int color;
	private final TagKey<Item> tag;

	/// The `melnevex_magic:herbs` item tag.
	public static final TagKey<Item> HERBS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_magic", "herbs"));

	Virtue(int color) {
		this.color = color;
		// The tag is built from [#id], so renaming a constant also changes its tag path and
		// translation key.
		this.tag = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_magic", "virtues/" + id()));
	}

	/// Lower-case name, used in the tag path and the translation key.
	public String id() {
		// Lower-cased with Locale.ROOT so that locale rules, such as the Turkish dotless i, can't
		// change tag paths.
		return name().toLowerCase(Locale.ROOT);
	}

	/// ARGB colour of this virtue.
	public int color() {
		return color;
	}

	/// The item tag of the items carrying this virtue.
	public TagKey<Item> tag() {
		return tag;
	}

	/// Translation key, `virtue.melnevex_magic.<id>`.
	public String langKey() {
		return "virtue.melnevex_magic." + id();
	}

	/// The translated name.
	public Component word() {
		return Component.translatable(langKey());
	}

	/// Whether [stack] carries this.
	public boolean carriedBy(ItemStack stack) {
		// Empty stacks never carry a virtue, whatever their item.
		return !stack.isEmpty() && stack.is(tag);
	}

	/// Every virtue [stack] carries, in declared order.
	public static List<Virtue> of(ItemStack stack) {
		List<Virtue> out = new ArrayList<>();
		if (stack.isEmpty()) {
			return out;
		}
		// The result follows the order of [#values], so reordering the constants reorders the
		// lists callers see.
		for (Virtue v : values()) {
			if (v.carriedBy(stack)) {
				out.add(v);
			}
		}
		return out;
	}

	/// Whether [stack] carries any virtue at all.
	public static boolean any(ItemStack stack) {
		for (Virtue v : values()) {
			if (v.carriedBy(stack)) {
				return true;
			}
		}
		return false;
	}

	/// The virtue with the given [id], or null.
	public static @Nullable Virtue byId(String id) {
		for (Virtue v : values()) {
			if (v.id().equals(id)) {
				return v;
			}
		}
		return null;
	}
}
