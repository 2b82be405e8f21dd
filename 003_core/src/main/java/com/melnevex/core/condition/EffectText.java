package com.melnevex.core.condition;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;

/**
 * What a vanilla effect does, in words: the language entry {@code <effect key>.does}, or its
 * per-level entry {@code <effect key>.does.<level>} where the pack has one.
 */
public final class EffectText {

	private EffectText() {}

	public static List<Component> does(Holder<MobEffect> effect, int amplifier) {
		String key = effect.value().getDescriptionId() + ".does";
		Language lang = Language.getInstance();
		// Levels are 1-based, so amplifier 0 looks up "<key>.does.1". The per-level entry beats
		// the plain one, and with neither the list is empty.
		String level = key + "." + (amplifier + 1);
		if (lang.has(level)) return List.of(Component.translatable(level));
		return lang.has(key) ? List.of(Component.translatable(key)) : List.of();
	}
}
