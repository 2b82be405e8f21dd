package com.melnevex.tech.client;

import net.minecraft.network.chat.Component;

/** Translation keys for machine blueprint labels, setup steps and notes. */
public final class Blueprints {

	private Blueprints() {
	}

	/** The label of a blueprint entry. */
	public static Component label(String kind) {
		// For a kind of "input", the key is gui.melnevex_tech.bp.input.
		return Component.translatable("gui.melnevex_tech.bp." + kind);
	}

	/** One numbered setup step of the given machine. */
	public static Component step(String key, int line) {
		// For key "former" and line 2, the key is gui.melnevex_tech.former.setup.2.
		return Component.translatable("gui.melnevex_tech." + key + ".setup." + line);
	}

	/** Whether bit {@code line} is set in {@code bits}. */
	public static boolean done(int bits, int line) {
		// Line 3 tests bit 3, so bits 0b1000 means step 3 is done; line must be below 32, since
		// Java shifts by line modulo 32.
		return (bits & (1 << line)) != 0;
	}

	/** The blueprint note of the given machine. */
	public static Component note(String key) {
		return Component.translatable("gui.melnevex_tech." + key + ".bp.note");
	}
}
