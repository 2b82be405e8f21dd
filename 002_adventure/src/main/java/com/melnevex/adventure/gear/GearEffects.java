package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.Modifiers;
import com.melnevex.adventure.rpg.RpgData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Worn gear's two fronts: the "gear" modifier layer for attribute bonuses
 * and small runtime powers gated on the player wearing the named item.
 * Legendaries stack by type: duplicates contribute once. */
public final class GearEffects {
	/** Rebuilds the gear layer from the worn gear slots. */
	public static void apply(ServerPlayer player) {
		// Bonuses that share the same attribute and operation are summed into one entry. For
		// example, two Iron Rings and one Ring of Vitality give MAX_HEALTH ADD_VALUE 2 + 2 + 4 =
		// 8.
		Map<Modifiers.Key, Double> wanted = new HashMap<>();
		Set<Item> legendaries = new HashSet<>();
		for (ItemStack stack : RpgData.gear(player)) {
			if (!(stack.getItem() instanceof GearItem gear)) continue;
			// A second copy of the same legendary item is skipped. Non-legendary duplicates all
			// count, so ten Copper Rings give 10 armor.
			if (gear.legendary() && !legendaries.add(gear)) continue; // one of each carries
			for (GearItem.Bonus b : gear.bonuses())
				wanted.merge(new Modifiers.Key(b.attribute().get(), b.operation()), b.amount(), Double::sum);
		}
		// Replaces the whole "gear" layer with this map, so bonuses from removed items disappear
		// and empty slots give an empty layer.
		Modifiers.set(player, "gear", wanted);
	}

	/**
	 * A set, so wearing two items with the same power still gives that power once. NONE is never
	 * included.
	 */
	public static Set<GearItem.Power> powers(List<ItemStack> gear) {
		Set<GearItem.Power> out = new HashSet<>();
		for (ItemStack s : gear) if (s.getItem() instanceof GearItem g && g.power() != GearItem.Power.NONE) out.add(g.power());
		return out;
	}

	/** Water breathing and conduit power under water for the Tide band,
	 * a trickle heal for Ouroboros, night vision in darkness for the Heart. */
	public static void tick(ServerPlayer player) {
		Set<GearItem.Power> powers = powers(RpgData.gear(player));
		if (powers.isEmpty()) return;
		if (powers.contains(GearItem.Power.TIDE) && player.isUnderWater()) {
			// 60-tick effects that are renewed every tick while under water, so they lapse soon
			// after the player surfaces.
			player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 60, 0, true, false, true));
		}
		// Heals 1 health every 100 ticks, and only while the player is below max health.
		if (powers.contains(GearItem.Power.OUROBOROS) && player.tickCount % 100 == 0
				&& player.getHealth() < player.getMaxHealth()) {
			player.heal(1.0f);
			player.level().sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 2.1,
					player.getZ(), 1, 0.2, 0.1, 0.2, 0);
		}
		// Below light level 5, a 400-tick night vision effect is reapplied every tick, so it stays
		// near full duration while the player is in the dark.
		if (powers.contains(GearItem.Power.WARDING_LIGHT)
				&& player.level().getMaxLocalRawBrightness(player.blockPosition()) < 5)
			player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
	}

	/** Summed bonuses keyed "stat|operation". */
	public static Map<String, Double> totals(List<ItemStack> gear) {
		Map<String, Double> out = new LinkedHashMap<>();
		Set<Item> legendaries = new HashSet<>();
		for (ItemStack stack : gear) {
			if (!(stack.getItem() instanceof GearItem g)) continue;
			// Uses the same legendary de-duplication as apply(), so the displayed totals match the
			// modifiers actually applied.
			if (g.legendary() && !legendaries.add(g)) continue;
			// Keys are joined as stat key and operation name, for example "max_health|ADD_VALUE".
			// Insertion order follows the slot order.
			for (GearItem.Bonus b : g.bonuses()) out.merge(b.key() + "|" + b.operation().name(), b.amount(), Double::sum);
		}
		return out;
	}

	private GearEffects() {}
}
