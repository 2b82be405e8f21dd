/*
 * Declares four player attributes as holders that are bound to their ids up front. Their
 * RangedAttribute objects are created only when CoreMagic passes in the registry event. all()
 * feeds CoreMagic's player attribute pass, so a new attribute needs a holder field, an entry in
 * all() and a line in register.
 */
package com.melnevex.core.magic;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The player attributes behind tuft and nerve, plus spell power. All are synced to the client.
 */
public final class MagicAttributes {

	private MagicAttributes() {}

	/** Maximum tuft. */
	public static final DeferredHolder<Attribute, Attribute> MAX_TUFT = holder("max_tuft");

	/** Tuft per second. */
	public static final DeferredHolder<Attribute, Attribute> TUFT_REGEN = holder("tuft_regen");

	public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = holder("spell_power");

	/** Nerve capacity. */
	public static final DeferredHolder<Attribute, Attribute> MAX_NERVE = holder("max_nerve");

	public static List<DeferredHolder<Attribute, Attribute>> all() {
		return List.of(MAX_TUFT, TUFT_REGEN, SPELL_POWER, MAX_NERVE);
	}

	static void register(RegisterEvent event) {
		event.register(Registries.ATTRIBUTE, helper -> {
			// The arguments are base, minimum and maximum. For example, a new player has 50 max
			// tuft, clamped to the range 0 to 10000.
			helper.register(MAX_TUFT.getId(), ranged("max_tuft", 50.0, 0.0, 10000.0));
			helper.register(TUFT_REGEN.getId(), ranged("tuft_regen", 1.0, 0.0, 1000.0));
			helper.register(SPELL_POWER.getId(), ranged("spell_power", 1.0, 0.0, 100.0));
			// The minimum of 1.0 keeps the nerve cap above zero.
			helper.register(MAX_NERVE.getId(), ranged("max_nerve", 100.0, 1.0, 1000.0));
		});
	}

	private static Attribute ranged(String path, double base, double min, double max) {
		// The translation key follows the path, for example attribute.melnevex_core.max_tuft.
		// Marking the attribute syncable sends its value to clients.
		return new RangedAttribute("attribute.melnevex_core." + path, base, min, max).setSyncable(true);
	}

	private static DeferredHolder<Attribute, Attribute> holder(String path) {
		return DeferredHolder.create(Registries.ATTRIBUTE, Identifier.fromNamespaceAndPath("melnevex_core", path));
	}
}
