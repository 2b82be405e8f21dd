/*
 * Three effect-event handlers keep each holder's ConditionList in step with its vanilla effects:
 * onAdded appends an origin entry, and onRemove and onExpired both go through ended. Each path
 * skips the client side and any effect that Conditions.effectId cannot name, then reads the list
 * and writes one new list back.
 */
package com.melnevex.core.condition;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Bridges vanilla effects into the condition ledger: each effect added records where it came from
 * (the innermost {@link Conditions#withOrigin} scope, else its source entity, else unknown), and
 * an effect removed or run out drops its origins and is logged as a recent end.
 */
public final class EffectBridge {

	private EffectBridge() {}

	public static void onAdded(MobEffectEvent.Added event) {
		LivingEntity holder = event.getEntity();
		if (holder.level().isClientSide()) return;
		MobEffectInstance instance = event.getEffectInstance();
		Optional<Identifier> id = Conditions.effectId(instance.getEffect());
		if (id.isEmpty()) return;
		long now = holder.level().getGameTime();
		// An origin scope set by the caller wins over the event's source entity.
		Origin origin = Conditions.scoped();
		if (origin == null) {
			Entity source = event.getEffectSource();
			origin = source != null ? Origin.of(source, holder) : Origin.unknown(holder);
		}
		// The origin is restamped to now: at game time 1000, a 200-tick effect gets endsAt 1200,
		// and an infinite effect gets -1.
		EffectOrigin entry = new EffectOrigin(origin.withWhen(now), instance.getAmplifier(),
				instance.isInfiniteDuration() ? -1L : now + instance.getDuration());
		ConditionList list = ConditionData.get(holder);
		// EffectLedger.add also drops run-out entries and any earlier entry at the same amplifier.
		ConditionData.set(holder, list.withOrigins(id.get(), EffectLedger.add(list.origins(id.get()), entry, now)));
	}

	public static void onRemove(MobEffectEvent.Remove event) {
		ended(event.getEntity(), event.getEffect(), event.getEffectInstance(), EndReason.REMOVED);
	}

	public static void onExpired(MobEffectEvent.Expired event) {
		MobEffectInstance instance = event.getEffectInstance();
		// An Expired event that carries no instance is ignored.
		if (instance != null) ended(event.getEntity(), instance.getEffect(), instance, EndReason.EXPIRED);
	}

	private static void ended(LivingEntity holder, Holder<MobEffect> effect, MobEffectInstance instance, EndReason reason) {
		if (holder.level().isClientSide()) return;
		Optional<Identifier> id = Conditions.effectId(effect);
		if (id.isEmpty()) return;
		long now = holder.level().getGameTime();
		ConditionList list = ConditionData.get(holder).withoutEffect(id.get());
		// The level is the amplifier plus one, so amplifier 0 is level 1; with no instance it
		// falls back to 1.
		int level = instance == null ? 1 : instance.getAmplifier() + 1;
		list = list.withRecent(new RecentEnd(id.get(), true, level, Polarity.of(effect.value().getCategory()),
				reason, now, Optional.empty()), now);
		ConditionData.set(holder, list);
	}
}
