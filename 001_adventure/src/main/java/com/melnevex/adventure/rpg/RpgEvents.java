/*
 * Connects the RPG mechanics to NeoForge game events on the server. Mobs entering a level get
 * scaled. Adventure XP and skill progress come from vanilla XP, kills and block breaks. Player
 * damage is adjusted by skills, race and crits, and mob affixes act on hits, deaths and ticks.
 * Player state is read as RpgState and mob state as MobInfo through RpgData; changed player state
 * is written back with setData before RpgStats rebuilds the attribute modifiers that depend on it.
 * Every reward path ends in grantXp or grantSkill, and chooseRace and openGear are entry points
 * for server-side player actions.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.core.magic.CoreMagic;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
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
import net.neoforged.neoforge.network.PacketDistributor;

/** Wires every RPG system onto the event bus. */
public final class RpgEvents {

    /**
     * Adds all twelve handlers to the NeoForge game bus; each listener's event type is taken from
     * its method's parameter, so a handler's signature decides which event it receives.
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

    /**
     * Only static members, so the class is never instantiated.
     */
    private RpgEvents() {
    }

    // ---- categorical choices, owned by the server --------------------------------------

    /** The first race pick is always allowed; changing it is locked from Adventure level 5. */
    public static void chooseRace(ServerPlayer player, String id) {
        Race race = Race.byId(id);
        RpgState state = RpgData.rpg(player);
        // An id that Race.byId cannot resolve is ignored with no message to the player.
        if (race == null) {
            return;
        }
        // A player with no race yet skips the level lock, so even a high-level player who never
        // picked can still choose once.
        boolean first = state.raceOrNull() == null;
        if (!first && AdventureData.get(player).level() >= Race.LOCK_LEVEL) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.locked"));
            return;
        }
        // The new state is stored first because applyRace reads the race back from the player data
        // when it rebuilds the race modifier group.
        player.setData(RpgData.RPG, state.withRace(race));
        RpgStats.applyRace(player);
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.chosen",
                Component.translatable(race.langKey())));
        player.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                player.getX(), player.getY() + 1, player.getZ(), 40, 0.5, 1.0, 0.5, 0.3);
        // A null player argument means the sound also plays for the chooser, not only for players
        // nearby.
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /** Opens the gear screen on the server side. */
    public static void openGear(ServerPlayer player) {
        // The menu is built with the captured server player rather than the provider's own player
        // argument.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> GearMenu.server(id, inv, player),
                Component.translatable("gui.melnevex_adventure.gear")));
    }

    // ---- XP --------------------------------------------------------------------------

    /**
     * Grant Adventure XP and tell the player where it came from.
     * {@code elite}: 0 normal, 1 elite, 2 champion.
     */
    public static void grantXp(ServerPlayer player, long amount, String sourceKey, int mobLevel, int elite) {
        // Zero or negative grants store nothing and send no popup.
        if (amount <= 0) {
            return;
        }
        // Humans: +10% from every source.
        if (RpgData.rpg(player).raceOrNull() == Race.HUMAN) {
            // Rounding decides the bonus on small grants: 7 becomes round(7.7) = 8, but 1 becomes
            // round(1.1) = 1, so single-point grants gain nothing.
            amount = Math.round(amount * 1.1);
        }
        AdventureProfile profile = AdventureData.get(player);
        // A maxed profile takes no more XP, and no popup is sent for the discarded amount.
        if (profile.maxed()) {
            return;
        }
        AdventureProgression.set(player, profile.plusXp(amount));
        // The stored amount is a long, but the popup carries an int, so it is clamped: a grant of
        // 3,000,000,000 is stored in full but shown as 2147483647.
        PacketDistributor.sendToPlayer(player,
                new AdventureNetwork.XpGain((int) Math.min(Integer.MAX_VALUE, amount), sourceKey, mobLevel, elite));
    }

    public static void grantSkill(ServerPlayer player, Skill skill, long amount) {
        if (amount <= 0) {
            return;
        }
        // Levels are compared before and after the add, so the client hears only about real
        // level-ups.
        RpgState before = RpgData.rpg(player);
        int was = before.level(skill);
        RpgState after = before.plusSkill(skill, amount);
        player.setData(RpgData.RPG, after);
        int now = after.level(skill);
        if (now > was) {
            PacketDistributor.sendToPlayer(player, new AdventureNetwork.SkillUp(skill.ordinal(), now));
            // Attribute modifiers are rebuilt only when the count of milestones reached grows, so
            // ordinary level-ups skip the modifier rewrite.
            if (Skill.milestones(now) > Skill.milestones(was)) {
                RpgStats.applySkills(player);
            }
        }
    }

    /** Vanilla XP gains count as Adventure XP too. */
    private static void onXp(PlayerXpEvent.XpChange event) {
        // Only positive changes count; XP the player loses or spends is ignored. Orb XP has no
        // mob, so level and elite are sent as 0.
        if (event.getAmount() > 0 && event.getEntity() instanceof ServerPlayer player) {
            grantXp(player, event.getAmount(), "hud.melnevex_adventure.xp.orbs", 0, 0);
        }
    }

    // ---- mobs entering the world -----------------------------------------------------

    private static void onJoin(EntityJoinLevelEvent event) {
        // Scaling is rolled only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            // loadedFromDisk: the mob was already rolled before the world saved.
            if (!event.loadedFromDisk() && MobScaling.scales(living) && !RpgData.mob(living).scaled()) {
                MobScaling.assign(level, living);
            }
        }
    }

    // ---- players ---------------------------------------------------------------------

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // applyAll clears every saved modifier group and reinstalls race, skill, gear and
        // gear-resistance modifiers from current data.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Reinstall the RPG attribute modifiers.
            RpgStats.applyAll(player);
        }
    }

    /**
     * Same full reinstall as on login.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RpgStats.applyAll(player);
        }
    }

    // ---- combat ----------------------------------------------------------------------

    /**
     * Scales player-dealt damage by skills, race and crits, and applies mob affix
     * effects to players that get hit.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        var source = event.getSource();
        var victim = event.getEntity();
        // Client-side copies of the event are ignored.
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }

        // Self-inflicted damage gets no bonuses and trains no skill.
        if (source.getEntity() instanceof ServerPlayer player && victim != player) {
            // Ranged is judged by the direct entity, so an arrow a player shot counts as ARCHERY
            // while a sword swing counts as COMBAT.
            boolean ranged = source.getDirectEntity() instanceof Projectile;
            RpgState state = RpgData.rpg(player);
            float amount = event.getAmount();

            Skill combatRelated = ranged ? Skill.ARCHERY : Skill.COMBAT;
            // perk returns a fraction added to 1: a perk of 0.2 turns 10 damage into 12.
            amount *= (float) (1.0 + combatRelated.perk(state.level(combatRelated)));
            // The elf bonus multiplies after the skill bonus: 10 damage with a 0.2 perk gives 10 ×
            // 1.2 × 1.15 = 13.8.
            if (ranged && state.raceOrNull() == Race.ELF) {
                amount *= 1.15f;
            }

            // Crit chance comes from the CRIT_CHANCE attribute.
            double critChance = player.getAttributeValue(AdventureAttributes.CRIT_CHANCE);
            // Archery 25: ranged hits crit more often.
            if (ranged && state.level(Skill.ARCHERY) >= 25) {
                critChance += 0.10;
            }
            // nextDouble returns values in [0, 1), so a chance of 1 or more always crits and 0 or
            // less never does.
            if (player.getRandom().nextDouble() < critChance) {
                // Archery 50: ranged crits hit harder.
                double critDamage = player.getAttributeValue(AdventureAttributes.CRIT_DAMAGE);
                if (ranged && state.level(Skill.ARCHERY) >= 50) {
                    critDamage += 0.5;
                }
                // Crit damage is a fraction added to 1: 0.5 gives ×1.5, and Archery 50 on a ranged
                // crit raises that to ×2.0.
                amount *= (float) (1.0 + critDamage);
                level.sendParticles(ParticleTypes.CRIT,
                        victim.getX(), victim.getY(0.6), victim.getZ(), 14, 0.3, 0.4, 0.3, 0.3);
                level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS, 0.8f, 1.3f);
            }
            // Combat 10: melee hits strike harder against targets below 30% health.
            if (state.level(Skill.COMBAT) >= 10 && !ranged
                    && victim.getHealth() < victim.getMaxHealth() * 0.3f) {
                amount *= 1.25f;
            }
            // The multipliers compound in order (skill, race, crit, execute) before the new amount
            // is set.
            event.setAmount(amount);

            // Skills train off damage actually dealt — clamp the overkill.
            grantSkill(player, combatRelated, Math.max(1, Math.round(Math.min(amount, victim.getHealth()))));
        }

        // Damage dealt to a player by a living attacker.
        if (source.getEntity() instanceof LivingEntity attacker && victim instanceof Player) {
            MobInfo info = RpgData.mob(attacker);
            // Affix on-hit effects.
            if (info.has(Affix.FROST)) {
                // Amplifier 1 is Slowness II; 60 ticks is three seconds.
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), attacker);
            }
            if (info.has(Affix.VENOMOUS)) {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
            }
        }
    }

    /** Lifesteal: the attacker heals by a share of the health damage actually dealt. */
    private static void onDamageDealt(LivingDamageEvent.Post event) {
        // Uses the health actually lost, so a hit that does no health damage heals nobody.
        float dealt = event.getHealthDamage();
        if (dealt <= 0 || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        // The sources add up: a player with a LIFESTEAL value of 0.05 and the VAMPIRIC affix heals
        // 0.3 of each hit, 2.4 health from 8 dealt.
        double lifesteal = 0;
        if (attacker instanceof ServerPlayer player) {
            lifesteal += player.getAttributeValue(AdventureAttributes.LIFESTEAL);
        }
        MobInfo info = RpgData.mob(attacker);
        if (info.has(Affix.VAMPIRIC)) {
            lifesteal += 0.25;
        }
        // A dead attacker is not healed.
        if (lifesteal > 0 && attacker.isAlive()) {
            attacker.heal((float) (dealt * lifesteal));
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        var dead = event.getEntity();
        // Player deaths are handled only in onDrops; players give no kill XP and never explode.
        if (!(dead.level() instanceof ServerLevel level) || dead instanceof Player) {
            return;
        }
        // Summons give no kill rewards.
        if (com.melnevex.core.bond.Bonds.isSummon(dead)) {
            return;
        }
        MobInfo info = RpgData.mob(dead);

        // Volatile mobs detonate as they die (small blast, no block damage).
        if (info.has(Affix.VOLATILE)) {
            // The dead mob is the explosion's source; power 1.8 with ExplosionInteraction.NONE
            // damages entities but breaks no blocks.
            level.explode(dead, dead.getX(), dead.getY() + 0.5, dead.getZ(), 1.8f,
                    net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        }

        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            // Unscaled mobs give a quarter of max health, rounded, minimum 1: a 20-health mob
            // gives 5, a 2-health mob gives round(0.5) = 1.
            long xp = info.scaled()
                    ? MobScaling.killXp(dead.getMaxHealth(), info)
                    : Math.max(1, Math.round(dead.getMaxHealth() / 4f));
            // Champion is checked first, so a mob flagged both champion and elite reports 2.
            int elite = info.champion() ? 2 : info.elite() ? 1 : 0;
            // The mob type's description id is the popup's source key.
            grantXp(player, xp, dead.getType().getDescriptionId(), info.level(), elite);

            RpgState state = RpgData.rpg(player);
            if (state.level(Skill.COMBAT) >= 10 && !(event.getSource().getDirectEntity() instanceof Projectile)) {
                // Combat 10: melee kills grant a short speed burst.
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
            }
        }
    }

    /**
     * Players drop their gear slots on death unless keepInventory is on. Mobs recently hit
     * by a player may drop legendary gear and tuft shards.
     */
    private static void onDrops(LivingDropsEvent event) {
        var dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Gear slots come from RpgData.gear, not the vanilla inventory, so vanilla death drops do
        // not cover them.
        if (dead instanceof ServerPlayer player) {
            // Move gear into the drops and clear the slots so a death can't duplicate it.
            if (!level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
                var gear = RpgData.gear(player);
                for (int i = 0; i < gear.size(); i++) {
                    if (!gear.get(i).isEmpty()) {
                        // The stack is handed to the drop entity as-is, and its slot is emptied
                        // right after.
                        event.getDrops().add(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), gear.get(i)));
                        gear.set(i, ItemStack.EMPTY);
                    }
                }
            }
            // Players never roll mob loot.
            return;
        }
        // Without a recent player hit the mob drops neither legendaries nor shards.
        if (!event.isRecentlyHit() || com.melnevex.core.bond.Bonds.isSummon(dead)) {
            // Summons never drop loot.
            return;
        }
        MobInfo info = RpgData.mob(dead);
        RandomSource random = dead.getRandom();
        // Legendary gear: likely from champions, sometimes from elites, rarely from high-level ordinary mobs.
        double gearChance = info.champion() ? 0.30 : info.elite() ? 0.08 : 0.002 * Math.max(0, info.level() - 10);
        if (random.nextDouble() < gearChance) {
            var legendaries = GearContent.legendaries();
            // The legendary is picked uniformly from GearContent.legendaries.
            drop(event, dead, new ItemStack(legendaries.get(random.nextInt(legendaries.size())).get()));
        }
        // Tuft shards: chance rises with mob level; elites drop them more often and in larger stacks.
        if (info.scaled() && random.nextDouble() < 0.05 + 0.002 * info.level() + (info.elite() ? 0.5 : 0)) {
            // nextInt(1) is always 0, so non-elites drop exactly one shard; elites drop 1 to 3.
            drop(event, dead, new ItemStack(CoreMagic.TUFT_SHARD.get(), 1 + random.nextInt(info.elite() ? 3 : 1)));
        }
    }

    private static void drop(LivingDropsEvent event, LivingEntity dead, ItemStack stack) {
        // Spawned half a block above the mob's position.
        event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(), stack));
    }

    // ---- skill reward loops ------------------------------------------------------------

    /** Skill and XP rewards for a block broken by the player. */
    private static void rewardBreak(ServerPlayer player, net.minecraft.world.level.block.state.BlockState state) {
        // Ores are tested first, so a block tagged both ore and stone rewards as an ore.
        if (state.is(Tags.Blocks.ORES)) {
            int value = oreValue(state);
            // Mining 50: double ore value.
            if (RpgData.rpg(player).level(Skill.MINING) >= 50) {
                // The doubled value feeds both grants: a diamond ore at Mining 50 gives 50 XP and
                // 100 Mining.
                value *= 2;
            }
            grantXp(player, value, state.getBlock().getDescriptionId(), 0, 0);
            grantSkill(player, Skill.MINING, value * 2L);
        } else if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Tags.Blocks.STONES)) {
            // Plain stone trains Mining by 1 and gives no Adventure XP.
            grantSkill(player, Skill.MINING, 1);
        } else if (state.is(BlockTags.LOGS)) {
            grantSkill(player, Skill.FORAGING, 3);
        } else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            grantSkill(player, Skill.FARMING, 4);
            grantXp(player, 1, state.getBlock().getDescriptionId(), 0, 0);
            // Farming 25: harvesting a ripe crop heals a little.
            if (RpgData.rpg(player).level(Skill.FARMING) >= 25) {
                // 0.5 health is a quarter heart.
                player.heal(0.5f);
            }
        }
    }

    private static int oreValue(net.minecraft.world.level.block.state.BlockState state) {
        // Tiers are checked from highest down, so a block in several ore tags gets the highest
        // value.
        if (state.is(Tags.Blocks.ORES_DIAMOND) || state.is(Tags.Blocks.ORES_EMERALD)
                || state.is(Tags.Blocks.ORES_NETHERITE_SCRAP)) {
            return 25;
        }
        if (state.is(Tags.Blocks.ORES_GOLD) || state.is(Tags.Blocks.ORES_LAPIS)) {
            return 8;
        }
        if (state.is(Tags.Blocks.ORES_IRON) || state.is(Tags.Blocks.ORES_REDSTONE)
                || state.is(Tags.Blocks.ORES_QUARTZ)) {
            return 5;
        }
        // Any ore in none of the tags above is worth 3.
        return 3;
    }

    /**
     * Grants block-break rewards and, with a skill-based chance, doubles the drops of ores,
     * logs and ripe crops.
     */
    private static void onBlockDrops(BlockDropsEvent event) {
        // Creative players and breakers that are not players earn nothing and get no doubling.
        if (!(event.getBreaker() instanceof ServerPlayer player) || player.isCreative()) {
            return;
        }
        var state = event.getState();
        // Rewards are granted before the drop list is checked, so a break that drops nothing still
        // earns skill and XP.
        rewardBreak(player, state);

        // Skill perk: chance to double the harvest.
        Skill skill = state.is(Tags.Blocks.ORES) ? Skill.MINING
                : state.is(BlockTags.LOGS) ? Skill.FORAGING
                : state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state) ? Skill.FARMING : null;
        if (skill != null && !event.getDrops().isEmpty()) {
            // The same perk value that raises damage for combat skills is the doubling chance
            // here: a perk of 0.15 doubles 15% of harvests.
            if (player.getRandom().nextDouble() < skill.perk(RpgData.rpg(player).level(skill))) {
                java.util.ArrayList<ItemEntity> extra = new java.util.ArrayList<>();
                for (ItemEntity e : event.getDrops()) {
                    // Ore drops that place the broken block itself are not doubled.
                    if (skill == Skill.MINING
                            && e.getItem().getItem() instanceof net.minecraft.world.item.BlockItem bi
                            && bi.getBlock() == state.getBlock()) {
                        continue;
                    }
                    // Each extra drop gets a copied stack, so the original and the copy do not
                    // share one ItemStack.
                    extra.add(new ItemEntity(event.getLevel(), e.getX(), e.getY(), e.getZ(), e.getItem().copy()));
                }
                // Copies go into a separate list and are added only after the loop, so the drop
                // list is not changed while it is being iterated.
                event.getDrops().addAll(extra);
                // Particles show only when something was doubled; the perk can succeed and still
                // add nothing if every drop was the ore block.
                if (!extra.isEmpty()) {
                    event.getLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            event.getPos().getX() + 0.5, event.getPos().getY() + 0.5, event.getPos().getZ() + 0.5,
                            5, 0.3, 0.3, 0.3, 0);
                }
            }
        }
    }

    /** Constructs are immune to poison and hunger. */
    private static void onEffect(MobEffectEvent.Applicable event) {
        // Checked only on the server and only for players.
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
            Holder<MobEffect> effect = event.getEffectInstance().getEffect();
            // The effect holders are compared by reference against the vanilla MobEffects holders.
            if (RpgData.rpg(player).raceOrNull() == Race.CONSTRUCT
                    && (effect == MobEffects.POISON || effect == MobEffects.HUNGER)) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        }
    }

    // ---- ticks ------------------------------------------------------------------------

    private static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The player's own tickCount spreads players across different ticks within each second.
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Gear effects tick once a second.
        GearEffects.tick(player);
        RpgState state = RpgData.rpg(player);
        boolean dwarf = state.raceOrNull() == Race.DWARF;
        // Mining 10: night vision deep underground.
        boolean deepEyes = state.level(Skill.MINING) >= 10;
        // Players who are neither dwarves nor Mining 10 need none of the depth checks.
        if (!dwarf && !deepEyes) {
            return;
        }
        BlockPos at = player.blockPosition();
        boolean darkVision;
        if (MobScaling.depthCounts(player.level().dimensionType())) {
            // Where depth counts, judge by the rock cover overhead instead of height.
            int cover = MobScaling.rockCover(player.level(), at);
            // A dwarf needs more than 12 blocks of rock overhead and no sky view; Mining 10 alone
            // needs at least 48 blocks of cover.
            darkVision = (dwarf && cover > 12 && !player.level().canSeeSky(at))
                    || (deepEyes && cover >= 48);
        } else {
            // In other dimensions height decides: a dwarf below y 40 with no sky view, or any
            // Mining 10 player below y 16.
            darkVision = (dwarf && player.getY() < 40 && !player.level().canSeeSky(at))
                    || (deepEyes && player.getY() < 16);
        }
        // The effect is granted only where the light level is below 7.
        if (darkVision && player.level().getMaxLocalRawBrightness(at) < 7) {
            // A 400-tick (20-second) effect is refreshed every second while the conditions hold,
            // so it never reaches vanilla's flickering last ten seconds and fades about 20 seconds
            // after the player leaves.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
        }
    }

    private static void onEntityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        var entity = event.getEntity();
        // Runs for every entity on every tick, so the once-a-second and client-side checks come
        // first.
        if (entity.tickCount % 20 != 0 || entity.level().isClientSide()) {
            return;
        }
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        MobInfo info = RpgData.mob(living);
        // Only damaged, living mobs with the affix heal.
        if (info.has(Affix.REGENERATING) && living.isAlive() && living.getHealth() < living.getMaxHealth()) {
            // Regeneration scales with mob level.
            living.heal(1f + info.level() / 20f);
        }
    }

}
