package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * What drinking each witchery brew does.
 * <ul>
 *   <li>{@link Brew#SETTLING_TEA} lifts cure-able conditions ({@link Cures}), adds a short regeneration and
 *       restores a little Nerve; it refuses a re-dose inside {@link #SETTLING_DOSE};</li>
 *   <li>{@link Brew#HEARTH_DRAUGHT} restores Nerve and cures; a second dose inside {@link #HEARTH_TOLERANCE}
 *       only restores a little;</li>
 *   <li>{@link Brew#WOUND_SALVE} cures and adds a shorter regeneration;</li>
 *   <li>{@link Brew#UNHEXING_DRAUGHT} cures, and says so when there was nothing to lift;</li>
 *   <li>{@link Brew#BITTERBARK_TONIC} cures, but a dose inside {@link #TONIC_DOSE} brings nausea instead;</li>
 *   <li>{@link Brew#MOONSIGHT} grants night vision under the open sky and makes nearby enemies glow;</li>
 *   <li>{@link Brew#MURKY} does nothing but say so.</li>
 * </ul>
 * Per-brew dosing times live in {@link WitchState} ({@link WitchState#lastDose} / {@link WitchState#dosed}).
 */
public final class Brews {

	/** The brews a potion item can hold. */
	public enum Brew {
		SETTLING_TEA, HEARTH_DRAUGHT, WOUND_SALVE, UNHEXING_DRAUGHT, BITTERBARK_TONIC, MOONSIGHT, MURKY;

		/** The item id this brew is registered under. */
		public String id() {
			// MURKY registers as "murky_brew"; every other brew is its lower-cased constant name,
			// such as "settling_tea".
			return this == MURKY ? "murky_brew" : name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	/** TWEAK ME: a settling tea refuses a re-dose sooner than this, in seconds. */
	public static final int SETTLING_DOSE = 300;
	/** TWEAK ME: a hearth draught inside this window, in seconds, is tolerated: a small restore, nothing more. */
	public static final int HEARTH_TOLERANCE = 600;
	/** TWEAK ME: a bitterbark tonic inside this window, in seconds, after the last is an overdose. */
	public static final int TONIC_DOSE = 600;
	/** TWEAK ME: Nerve restored by a hearth draught. */
	public static final float HEARTH_NERVE = 20.0F;
	/** TWEAK ME: Nerve restored by a tolerated hearth draught. */
	public static final float HEARTH_NERVE_TOLERANT = 5.0F;
	/** TWEAK ME: Nerve restored by a settling tea. */
	public static final float TEA_NERVE = 5.0F;
	/** TWEAK ME: the Moonsight reach, blocks. */
	public static final double MOONSIGHT_REACH = 16.0D;
	/** TWEAK ME: how long Moonsight lasts, in seconds. */
	public static final int MOONSIGHT_SECONDS = 30;

	/** Applies the brew's effect to its drinker. */
	public static void take(Brew brew, ServerLevel level, LivingEntity holder, ItemStack stack) {
		long now = level.getGameTime();
		ServerPlayer player = holder instanceof ServerPlayer p ? p : null;
		// A holder that is not a player gets Long.MAX_VALUE, so every window check below treats it
		// as never dosed before; no dose time is kept for it.
		long since = player == null ? Long.MAX_VALUE : now - WitchState.of(player).lastDose(brew.id());
		Origin origin = Origin.item(stack, holder);
		switch (brew) {
			case SETTLING_TEA -> {
				// A refused tea returns before the dose stamp at the end, so spamming it never
				// pushes the window further out.
				if (tooSoon(player, since, SETTLING_DOSE, brew)) {
					return;
				}
				Cures.apply(holder, stack);
				Conditions.addEffect(holder, new MobEffectInstance(MobEffects.REGENERATION, 200, 0), origin);
				if (player != null) {
					Nerve.restore(player, TEA_NERVE, id("settling_tea"), stack.getHoverName(), origin);
				}
			}
			case HEARTH_DRAUGHT -> {
				// A re-dose inside the tolerance window only restores a little and cures nothing.
				boolean tolerant = since < HEARTH_TOLERANCE * 20L;
				if (player != null) {
					Nerve.restore(player, tolerant ? HEARTH_NERVE_TOLERANT : HEARTH_NERVE,
							id("hearth_draught"), stack.getHoverName(), origin);
				}
				if (!tolerant) {
					Cures.apply(holder, stack);
				} else if (player != null) {
					player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.tolerant",
							stack.getHoverName()));
				}
			}
			case WOUND_SALVE -> {
				Cures.apply(holder, stack);
				Conditions.addEffect(holder, new MobEffectInstance(MobEffects.REGENERATION, 120, 0), origin);
			}
			case UNHEXING_DRAUGHT -> {
				int lifted = Cures.apply(holder, stack);
				if (player != null && lifted == 0) {
					player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.nothing_to_lift"));
				}
			}
			case BITTERBARK_TONIC -> {
				// A dose inside the overdose window brings nausea instead of the cure.
				if (since < TONIC_DOSE * 20L) {
					Conditions.addEffect(holder, new MobEffectInstance(MobEffects.NAUSEA, 200, 0), origin);
					if (player != null) {
						player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.overdose",
								stack.getHoverName()));
					}
				} else {
					Cures.apply(holder, stack);
				}
			}
			case MOONSIGHT -> moonsight(level, holder, player, origin);
			case MURKY -> {
				if (player != null) {
					player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.murky"));
				}
			}
		}
		if (player != null) {
			// The dose time is stamped after any brew that ran to the end, including a tolerated
			// hearth draught or a tonic overdose, so a re-dose restarts the window; a refused
			// settling tea returns early and leaves the earlier time in place.
			WitchState.set(player, WitchState.of(player).dosed(brew.id(), now));
		}
	}

	// Under the open sky: night vision for the drinker, and every living enemy within reach glows for
	// as long. Under a roof the drinker gets nothing and is told so.
	private static void moonsight(ServerLevel level, LivingEntity holder, ServerPlayer player, Origin origin) {
		// The sky is tested one block above the holder's block position, so a roof right overhead
		// counts as covered.
		if (!level.canSeeSky(holder.blockPosition().above())) {
			if (player != null) {
				player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.moonsight_roof"));
			}
			return;
		}
		int ticks = MOONSIGHT_SECONDS * 20;
		if (level.getMoonBrightness(holder.blockPosition()) >= 0.99F) {
			// Integer scaling: 600 ticks becomes 900; multiplying before dividing keeps odd tick
			// counts from losing the half.
			ticks = ticks * 3 / 2; // full moon: lasts half again as long
		}
		Conditions.addEffect(holder, new MobEffectInstance(MobEffects.NIGHT_VISION, ticks, 0), origin);
		// The box is the holder's block grown by the reach on every side, so it is a cube about 33
		// blocks wide, not a sphere; only living Enemy entities are picked.
		List<LivingEntity> pack = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(holder.blockPosition()).inflate(MOONSIGHT_REACH),
				e -> e instanceof Enemy && e.isAlive());
		for (LivingEntity mob : pack) {
			Conditions.addEffect(mob, new MobEffectInstance(MobEffects.GLOWING, ticks, 0), origin);
		}
	}

	// True, and tells the player how many minutes are left, when the last dose was under the given seconds ago.
	private static boolean tooSoon(ServerPlayer player, long since, int seconds, Brew brew) {
		if (since >= seconds * 20L) {
			return false;
		}
		if (player != null) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew.too_soon",
					Component.translatable("item.melnevex_magic." + brew.id()),
					Math.max(1L, (seconds * 20L - since + 1199L) / 1200L)));
		}
		return true;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_magic", path);
	}

	private Brews() {
	}
}
