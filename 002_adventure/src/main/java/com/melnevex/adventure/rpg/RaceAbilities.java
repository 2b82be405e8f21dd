/*
 * Runs the player's race ability on the server and enforces its cooldown. use rejects dead or
 * spectating players and players with no race, then compares the level's game time with the ready
 * tick stored in the RpgState from RpgData. It then picks one ability method by race. Each method
 * reports whether it took effect, and only then is a new state, with a later ready tick, written
 * back to the RPG attachment.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.core.magic.SafeBlink;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shared active ability: one per race. Cooldowns are stored on the
 * character and measured against the player's level game time.
 */
public final class RaceAbilities {
	public static void use(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator()) return;
		RpgState state = RpgData.rpg(player);
		Race race = state.raceOrNull();
		if (race == null) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.ability.no_race"));
			return;
		}
		long now = player.level().getGameTime();
		if (now < state.abilityReadyAt()) {
			// Rounds the remaining ticks up to whole seconds. With 21 ticks left, (21 + 19) / 20
			// gives 2; with exactly 20 left it gives 1.
			long seconds = (state.abilityReadyAt() - now + 19) / 20;
			player.sendOverlayMessage(Component.translatable(
					"message.melnevex_adventure.ability.cooldown",
					Component.translatable(race.langKey() + ".ability"), seconds));
			return;
		}
		ServerLevel level = player.level();
		// The switch expression over the enum has no default, so a new Race constant will not
		// compile until a case is added here.
		boolean done = switch (race) {
			case HUMAN -> secondWind(player, level);
			case DWARF -> stoneskin(player, level);
			case ELF -> blink(player, level);
			case HOOFKIN -> ram(player, level);
			case CONSTRUCT -> overclock(player, level);
		};
		// The cooldown starts only when the ability reports success. For example, 30 cooldown
		// seconds sets the ready tick 600 ticks after now.
		if (done)
			player.setData(RpgData.RPG,
					state.withAbilityReadyAt(now + race.cooldownSeconds() * 20L));
	}

	private static boolean secondWind(ServerPlayer p, ServerLevel level) {
		// Heals a third of max health, so 20 max health restores about 6.67.
		p.heal(p.getMaxHealth() / 3f);
		// Lasts 100 ticks (5 s); amplifier 1 means level II.
		p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
		level.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.2, p.getZ(), 8, 0.5, 0.5, 0.5, 0.05);
		level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
		return true;
	}

	private static boolean stoneskin(ServerPlayer p, ServerLevel level) {
		// Gives 160 ticks (8 s) of Resistance II.
		p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 1));
		level.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 1, p.getZ(), 30, 0.5, 0.8, 0.5, 0.1);
		level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.5f, 0.7f);
		return true;
	}

	/** Blink: skip up to 8 blocks forward, landing only where the player fits. */
	private static boolean blink(ServerPlayer p, ServerLevel level) {
		// SafeBlink posts the BlinkEvent and lands the feet standing; a refusal or no room returns
		// false, which leaves the cooldown untouched.
		return SafeBlink.blink(p, p.getEyePosition().add(p.getLookAngle().scale(8)), SafeBlink.Source.ABILITY, false);
	}

	/** Ram: a forward lunge with a knockback hit on everything in the path. */
	private static boolean ram(ServerPlayer p, ServerLevel level) {
		Vec3 look = p.getLookAngle();
		// Drops the vertical part of the look so the lunge and the hit box stay horizontal, with a
		// fixed 0.25 lift.
		Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
		p.setDeltaMovement(flat.x * 1.6, 0.25, flat.z * 1.6);
		// Flags the new velocity to be sent to the client, so the lunge actually moves the player
		// there.
		p.syncVelocity = true;
		// The box stretches 4 blocks along the lunge direction and then grows by 1 on every side.
		AABB box = p.getBoundingBox().expandTowards(flat.scale(4)).inflate(1);
		// Damage grows with adventure level; at level 25 it is 4 + 2.5 = 6.5.
		float damage = 4 + AdventureData.get(p).level() / 10f;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e != p && e.isAlive())) {
			e.hurtServer(level, level.damageSources().playerAttack(p), damage);
			e.push(flat.x * 1.4, 0.4, flat.z * 1.4);
			e.syncVelocity = true;
		}
		level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.3, p.getZ(), 12, 0.4, 0.1, 0.4, 0.05);
		level.playSound(null, p.blockPosition(), SoundEvents.GOAT_RAM_IMPACT, SoundSource.PLAYERS, 1, 1);
		return true;
	}

	/** Overclock: a burst of haste and speed, paid for in hunger. */
	private static boolean overclock(ServerPlayer p, ServerLevel level) {
		p.addEffect(new MobEffectInstance(MobEffects.HASTE, 200, 1));
		p.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
		// In vanilla, every 4 exhaustion costs one saturation or hunger point, so this costs about
		// 4.
		p.causeFoodExhaustion(16);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1, p.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
		level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.8f);
		return true;
	}

	private RaceAbilities() {}
}
