/*
 * Server-side hooks that turn game events into RPG progression: XP and skill XP from kills, block
 * breaks and orbs, combat modifiers from race, skills, crits and mob affixes, extra loot, and
 * periodic upkeep for players and mobs. Handlers read the per-player RpgState and per-mob MobInfo
 * through RpgData. They write progress back only through grantXp and grantSkill, which also send
 * XpGain and SkillUp packets to the client. Skill milestones and race changes make RpgStats
 * reapply attribute bonuses, and login or respawn reapplies all of them.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.magic.MagicContent;
import com.melnevex.adventure.magic.Spell;
import com.melnevex.adventure.magic.SpellCaster;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;

public final class RpgEvents {

	/**
	 * The NeoForge game bus fires these listeners on both logical sides, so each handler does its
	 * own server-level or ServerPlayer check.
	 */
	public static void register() {
		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(RpgEvents::onJoin);
		bus.addListener(RpgEvents::onXp);
		bus.addListener(RpgEvents::onIncomingDamage);
		bus.addListener(RpgEvents::onDamageDealt);
		bus.addListener(RpgEvents::onDeath);
		bus.addListener(RpgEvents::onDrops);
		bus.addListener(RpgEvents::onBlockDrops);
		bus.addListener(RpgEvents::onEffect);
		bus.addListener(RpgEvents::onPlayerTick);
		bus.addListener(RpgEvents::onEntityTick);
		bus.addListener(RpgEvents::onLogin);
		bus.addListener(RpgEvents::onRespawn);
	}

	// ===== Public API =====

	public static void chooseRace(ServerPlayer player, String id) {
		Race race = Race.byId(id);
		RpgState state = RpgData.rpg(player);
		if (race == null)
			return;
		// A player with no race may always choose one. Changing an existing race is refused once
		// the adventure level reaches Race.LOCK_LEVEL, and unknown ids are already ignored above.
		boolean first = state.raceOrNull() == null;
		if (!first && AdventureData.get(player).level() >= Race.LOCK_LEVEL) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.locked"));
			return;
		}
		// withRace also resets the ability cooldown to zero, and RpgStats.applyRace runs after the
		// data write so that attributes match the new race.
		player.setData(RpgData.RPG, state.withRace(race));
		RpgStats.applyRace(player);
		player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.chosen", Component.translatable(race.langKey())));
		player.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 1.0, 0.5, 0.3);
		player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 0.8f);
	}

	public static void openGear(ServerPlayer player) {
		player.openMenu(new SimpleMenuProvider((id, inv, p) -> GearMenu.server(id, inv, player), Component.translatable("gui.melnevex_adventure.gear")));
	}

	/**
	 * Adds adventure XP and notifies the client. source is a translation key shown with the gain,
	 * and level and elite describe the killed mob (zero for non-mob sources). Nonpositive amounts
	 * and maxed profiles grant nothing.
	 */
	public static void grantXp(ServerPlayer player, long amount, String source, int level, int elite) {
		if (amount <= 0)
			return;
		// Humans get a 10% bonus rounded to the nearest point, so 7 becomes round(7.7) = 8 and 100
		// becomes 110.
		if (RpgData.rpg(player).raceOrNull() == Race.HUMAN)
			amount = Math.round(amount * 1.10);
		AdventureProfile profile = AdventureData.get(player);
		if (profile.maxed())
			return;
		AdventureProgression.set(player, profile.plusXp(amount));
		PacketDistributor.sendToPlayer(player, new AdventureNetwork.XpGain((int) Math.min(Integer.MAX_VALUE, amount), source, level, elite));
	}

	/**
	 * The new skill XP is stored at once, but the client is told only when the level rises.
	 * Attributes are recomputed only when a milestone is crossed, so ordinary level-ups skip
	 * RpgStats.applySkills.
	 */
	public static void grantSkill(ServerPlayer player, Skill skill, long amount) {
		if (amount <= 0)
			return;
		RpgState before = RpgData.rpg(player);
		int was = before.level(skill);
		RpgState after = before.plusSkill(skill, amount);
		player.setData(RpgData.RPG, after);
		int now = after.level(skill);
		if (now > was) {
			PacketDistributor.sendToPlayer(player, new AdventureNetwork.SkillUp(skill.ordinal(), now));
			if (Skill.milestones(now) > Skill.milestones(was))
				RpgStats.applySkills(player);
		}
	}

	// ===== Handlers =====

	private static void onXp(PlayerXpEvent.XpChange event) {
		if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer player))
			return;
		grantXp(player, event.getAmount(), "hud.melnevex_adventure.xp.orbs", 0, 0);
	}

	private static void onJoin(EntityJoinLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		Entity e = event.getEntity();
		if (!(e instanceof LivingEntity living))
			return;
		// Only fresh spawns that have not been scaled yet; entities loaded from disk are left alone.
		if (!event.loadedFromDisk() && MobScaling.scales(living) && !RpgData.mob(living).scaled())
			MobScaling.assign(level, living);
	}

	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		RpgStats.applyAll(player);
		// On login the tuft pool is filled only when its stored value is negative, whereas a
		// respawn refills it every time.
		if (player.getData(RpgData.TUFT) < 0)
			Tuft.fill(player);
	}

	private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		RpgStats.applyAll(player);
		Tuft.fill(player);
	}

	/**
	 * Three independent parts: bonuses when a player is the attacker, ON_HURT trinkets when a
	 * player is hurt, and affix debuffs from the attacker. A player hit by another player goes
	 * through both of the first two.
	 */
	private static void onIncomingDamage(LivingIncomingDamageEvent event) {
		DamageSource source = event.getSource();
		LivingEntity victim = event.getEntity();
		if (!(victim.level() instanceof ServerLevel level))
			return;

		// Self-inflicted damage is excluded. A hit counts as ranged when its direct entity is any
		// projectile.
		if (source.getEntity() instanceof ServerPlayer player && victim != player) {
			boolean ranged = source.getDirectEntity() instanceof Projectile;
			RpgState state = RpgData.rpg(player);
			float amount = event.getAmount();

			// Skill perk: damage multiplier from combat or archery level.
			Skill skill = ranged ? Skill.ARCHERY : Skill.COMBAT;
			// Multipliers stack in this order: skill perk, Elf ranged bonus, crit, duelist.
			// Example: perk 0.2, Elf arrow, crit damage 0.5 plus 0.5 at archery 50 gives 10 × 1.2
			// × 1.15 × 2.0 = 27.6.
			amount *= (float) (1 + skill.perk(state.level(skill)));

			if (ranged && state.raceOrNull() == Race.ELF)
				amount *= 1.15F;

			double critChance = player.getAttributeValue(AdventureAttributes.CRIT_CHANCE);
			if (ranged && state.level(Skill.ARCHERY) >= 25)
				critChance += 0.10;
			if (player.getRandom().nextDouble() < critChance) {
				double critDamage = player.getAttributeValue(AdventureAttributes.CRIT_DAMAGE);
				if (ranged && state.level(Skill.ARCHERY) >= 50)
					critDamage += 0.5;
				amount *= (float) (1 + critDamage);
				level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.6), victim.getZ(), 14, 0.3, 0.4, 0.3, 0.3);
				level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8f, 1.3f);
			}
			// Uses the victim's health before this hit, so the bonus applies only when it was
			// already under 30% of max health.
			if (state.level(Skill.COMBAT) >= 10 && !ranged && victim.getHealth() < victim.getMaxHealth() * 0.30F)
				amount *= 1.25F; // duelist bonus vs low-HP targets

			event.setAmount(amount);
			// Skill XP equals the final damage capped at the victim's remaining health, with a
			// minimum of 1: a 30-damage hit on a 12-health mob gives 12.
			grantSkill(player, skill, Math.max(1, Math.round(Math.min(amount, victim.getHealth()))));

			// Weapon on-hit spell: melee strikes and arrows only.
			ItemStack weapon = player.getMainHandItem();
			Spell spell = weapon.get(MagicContent.SPELL.get());
			// Only a direct melee attack or an arrow casts the main-hand spell; other projectiles
			// never do.
			if (spell != null && spell.trigger() == Spell.Trigger.ON_HIT
					&& (source.is(DamageTypes.PLAYER_ATTACK) || (ranged && source.getDirectEntity() instanceof AbstractArrow)))
				SpellCaster.cast(player, spell, victim, true);
		}

		if (victim instanceof ServerPlayer hurt && source.getEntity() instanceof LivingEntity attacker && attacker != hurt) {
			// ON_HURT trinkets fire back at the attacker.
			for (ItemStack worn : RpgData.gear(hurt)) {
				Spell spell = worn.get(MagicContent.SPELL.get());
				if (spell != null && spell.trigger() == Spell.Trigger.ON_HURT)
					SpellCaster.cast(hurt, spell, attacker, true);
			}
		}
		// Every living attacker is checked, but only those whose MobInfo carries these affixes
		// inflict 3 seconds of Slowness II or Poison I.
		if (source.getEntity() instanceof LivingEntity attacker && victim instanceof Player) {
			MobInfo info = RpgData.mob(attacker);
			if (info.has(Affix.FROST))
				victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
			if (info.has(Affix.VENOMOUS))
				victim.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
		}
	}

	/**
	 * Uses the health actually removed. The player lifesteal attribute and the Vampiric affix add
	 * up: 0.1 + 0.25 on 8 damage heals 2.8.
	 */
	private static void onDamageDealt(LivingDamageEvent.Post event) {
		float dealt = event.getHealthDamage();
		if (dealt <= 0 || !(event.getSource().getEntity() instanceof LivingEntity attacker))
			return;
		double steal = 0;
		if (attacker instanceof ServerPlayer player)
			steal = player.getAttributeValue(AdventureAttributes.LIFESTEAL);
		if (RpgData.mob(attacker).has(Affix.VAMPIRIC))
			steal += 0.25;
		if (steal > 0 && attacker.isAlive())
			attacker.heal((float) (dealt * steal));
	}

	/**
	 * Player deaths are skipped, so they cause no explosion and grant no XP.
	 */
	private static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (!(dead.level() instanceof ServerLevel level) || dead instanceof Player)
			return;
		MobInfo info = RpgData.mob(dead);
		if (info.has(Affix.VOLATILE))
			level.explode(dead, dead.getX(), dead.getY() + 0.5, dead.getZ(), 1.8f, Level.ExplosionInteraction.NONE);
		// Unscaled mobs give a quarter of max health, rounded, with a minimum of 1: a 20-health
		// mob gives 5, and a 1-health mob gives 1 instead of 0. Champion outranks elite in the
		// tier sent to the client.
		if (event.getSource().getEntity() instanceof ServerPlayer player) {
			// Scaled mobs use the scaling curve; others give a quarter of their max health.
			long xp = info.scaled()
					? MobScaling.killXp(dead.getMaxHealth(), info)
					: Math.max(1, Math.round(dead.getMaxHealth() / 4.0f));
			int eliteTier = info.champion() ? 2 : info.elite() ? 1 : 0;
			grantXp(player, xp, dead.getType().getDescriptionId(), info.level(), eliteTier);
			// Combat 10 melee kills grant 3 seconds of Speed I. The flags make it ambient, with no
			// particles but a visible icon.
			if (RpgData.rpg(player).level(Skill.COMBAT) >= 10
					&& !(event.getSource().getDirectEntity() instanceof Projectile))
				player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
		}
	}

	/**
	 * Players drop their worn gear unless keepInventory is on. Mobs roll bonus loot only when
	 * recently hit by a player.
	 */
	private static void onDrops(LivingDropsEvent event) {
		LivingEntity dead = event.getEntity();
		if (!(dead.level() instanceof ServerLevel level))
			return;
		if (dead instanceof ServerPlayer player) {
			if (!level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
				List<ItemStack> gear = RpgData.gear(player);
				for (int i = 0; i < gear.size(); i++) {
					if (!gear.get(i).isEmpty()) {
						event.getDrops().add(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), gear.get(i)));
						// Each non-empty slot's stack moves into a drop, and the slot is set to
						// EMPTY in the list returned by RpgData.gear.
						gear.set(i, ItemStack.EMPTY);
					}
				}
			}
			return;
		}
		if (!event.isRecentlyHit())
			return;
		MobInfo info = RpgData.mob(dead);
		RandomSource random = dead.getRandom();
		// Legendary gear chance is 30% for champions and 8% for elites, otherwise 0.2% per level
		// above 10. Level 35 gives 0.05, and level 10 or below gives none.
		double gearChance = info.champion() ? 0.30 : info.elite() ? 0.08 : 0.002 * Math.max(0, info.level() - 10);
		if (random.nextDouble() < gearChance) {
			List<DeferredItem<GearItem>> pool = GearContent.legendaries();
			drop(event, dead, new ItemStack(pool.get(random.nextInt(pool.size())).get()));
		}
		// Only scaled mobs drop tuft shards. The chance is 5% plus 0.2% per level, plus 50% for
		// elites: a level 20 elite gets 0.59 and drops 1 to 3 shards, while non-elites drop 1.
		if (info.scaled() && random.nextDouble() < 0.05 + 0.002 * info.level() + (info.elite() ? 0.5 : 0))
			drop(event, dead, new ItemStack(MagicContent.TUFT_SHARD.get(), 1 + random.nextInt(info.elite() ? 3 : 1)));
	}

	private static void drop(LivingDropsEvent event, LivingEntity dead, ItemStack stack) {
		event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(), stack));
	}

	/**
	 * The first matching branch wins: ores give XP and Mining, stone gives Mining only, logs give
	 * Foraging, and fully grown crops give Farming plus 1 XP. Diamond ore at Mining 50 gives 50 XP
	 * and 100 Mining XP.
	 */
	private static void rewardBreak(ServerPlayer player, BlockState state) {
		if (state.is(Tags.Blocks.ORES)) {
			int value = oreValue(state);
			if (RpgData.rpg(player).level(Skill.MINING) >= 50)
				value *= 2;
			grantXp(player, value, state.getBlock().getDescriptionId(), 0, 0);
			grantSkill(player, Skill.MINING, value * 2L);
		} else if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Tags.Blocks.STONES)) {
			grantSkill(player, Skill.MINING, 1);
		} else if (state.is(BlockTags.LOGS)) {
			grantSkill(player, Skill.FORAGING, 3);
		} else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
			grantSkill(player, Skill.FARMING, 4);
			grantXp(player, 1, state.getBlock().getDescriptionId(), 0, 0);
			if (RpgData.rpg(player).level(Skill.FARMING) >= 25)
				player.heal(0.5F);
		}
	}

	/**
	 * Tags are checked from most to least valuable, and any other ore falls through to 3.
	 */
	private static int oreValue(BlockState state) {
		if (state.is(Tags.Blocks.ORES_DIAMOND) || state.is(Tags.Blocks.ORES_EMERALD) || state.is(Tags.Blocks.ORES_NETHERITE_SCRAP))
			return 25;
		if (state.is(Tags.Blocks.ORES_GOLD) || state.is(Tags.Blocks.ORES_LAPIS))
			return 8;
		if (state.is(Tags.Blocks.ORES_IRON) || state.is(Tags.Blocks.ORES_REDSTONE) || state.is(Tags.Blocks.ORES_QUARTZ))
			return 5;
		return 3;
	}

	/**
	 * Creative breaks earn nothing. Rewards are granted even when the block drops nothing, but
	 * doubling needs drops and covers only ores, logs and mature crops, so stone never doubles.
	 */
	private static void onBlockDrops(BlockDropsEvent event) {
		if (!(event.getBreaker() instanceof ServerPlayer player) || player.isCreative())
			return;
		BlockState state = event.getState();
		rewardBreak(player, state);
		Skill skill = state.is(Tags.Blocks.ORES) ? Skill.MINING
				: state.is(BlockTags.LOGS) ? Skill.FORAGING
				: state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state) ? Skill.FARMING : null;
		if (skill == null || event.getDrops().isEmpty())
			return;
		// The chance to double drops is the skill's perk value.
		if (player.getRandom().nextDouble() >= skill.perk(RpgData.rpg(player).level(skill)))
			return;
		// Duplicate every drop except the broken block itself.
		List<ItemEntity> extra = new ArrayList<>();
		// Copies collect in a separate list because adding to getDrops while iterating it would
		// throw ConcurrentModificationException. Mining and Foraging skip items of the broken
		// block itself, while Farming duplicates every drop.
		for (ItemEntity e : event.getDrops()) {
			if (skill != Skill.FARMING && e.getItem().getItem() instanceof BlockItem bi && bi.getBlock() == state.getBlock())
				continue;
			extra.add(new ItemEntity(event.getLevel(), e.getX(), e.getY(), e.getZ(), e.getItem().copy()));
		}
		event.getDrops().addAll(extra);
		if (!extra.isEmpty())
			event.getLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
					event.getPos().getX() + 0.5, event.getPos().getY() + 0.5, event.getPos().getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0);
	}

	private static void onEffect(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof Player player) || player.level().isClientSide())
			return;
		Holder<MobEffect> effect = event.getEffectInstance().getEffect();
		if (RpgData.rpg(player).raceOrNull() == Race.CONSTRUCT && (effect == MobEffects.POISON || effect == MobEffects.HUNGER))
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
	}

	/**
	 * Work is spread out by tickCount: tuft regeneration every 10 ticks, PULSE spells every 100,
	 * and gear effects and dark vision every 20.
	 */
	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.tickCount % 10 == 0)
			Tuft.regenerate(player, 0.5F); // passive regeneration
		if (player.tickCount % 100 == 0) {
			// PULSE trinkets fire every 100 ticks.
			for (ItemStack worn : RpgData.gear(player)) {
				Spell spell = worn.get(MagicContent.SPELL.get());
				if (spell != null && spell.trigger() == Spell.Trigger.PULSE)
					SpellCaster.cast(player, spell, null, true);
			}
		}
		if (player.tickCount % 20 != 0)
			return;
		GearEffects.tick(player);
		RpgState state = RpgData.rpg(player);
		// Dwarves get dark vision below Y 40 without a view of the sky, and Mining 10 gives it
		// anywhere below Y 16. Either applies only where light is under 7.
		boolean underground = player.getY() < 40 && !player.level().canSeeSky(player.blockPosition());
		boolean darkVision = (state.raceOrNull() == Race.DWARF && underground) || (state.level(Skill.MINING) >= 10 && player.getY() < 16);
		// The 400-tick Night Vision is refreshed every second while the conditions hold, so it
		// lingers up to 20 seconds after the player leaves the dark.
		if (darkVision && player.level().getMaxLocalRawBrightness(player.blockPosition()) < 7)
			player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
	}

	/**
	 * Once per second on the server, Regenerating mobs heal 1 plus level/20, for example 3 health
	 * at level 40.
	 */
	private static void onEntityTick(EntityTickEvent.Post event) {
		Entity e = event.getEntity();
		if (e.tickCount % 20 != 0 || e.level().isClientSide() || !(e instanceof LivingEntity living))
			return;
		MobInfo info = RpgData.mob(living);
		if (info.has(Affix.REGENERATING) && living.isAlive() && living.getHealth() < living.getMaxHealth())
			living.heal(1.0F + info.level() / 20.0F);
	}

	private RpgEvents() {}
}
