package com.melnevex.adventure.progression;

import com.melnevex.adventure.rpg.RpgStats;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class AdventureProgression {
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onLogin);
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onRespawn);
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onTick);
    }

    /**
     * Commit a profile and push its effects onto the player's attributes. A profile that
     * has spent more points than it earned is respecced first.
     */
    public static void set(ServerPlayer player, AdventureProfile profile) {
        // Repairs profiles that overspent, for example after the earned points went down, by
        // respeccing before the save. A profile is never stored with spent above earned.
        if (profile.spent() > profile.earned()) {
            profile = profile.respec();
        }
        player.setData(AdventureData.PROFILE, profile);
        applyStats(player);
    }

    /**
     * Spend experience levels into profile XP. The affordable count is re-derived here
     * from the player's current levels. Returns the channeled value.
     */
    public static long channel(ServerPlayer player, int requested) {
        AdventureProfile profile = AdventureData.get(player);
        int channel = AdventureLevels.channelable(player.experienceLevel, requested, profile.xp());
        if (channel <= 0) {
            return 0L;
        }

        long value = AdventureLevels.channelValue(player.experienceLevel, channel);
        // Levels are removed only after channelValue has been priced from the pre-spend level,
        // because the cost depends on the starting level.
        player.giveExperienceLevels(-channel);
        set(player, profile.plusXp(value));
        return value;
    }

    public static boolean spend(ServerPlayer player, int[] deltas) {
        Optional<AdventureProfile> spent = AdventureData.get(player).spend(deltas);
        // An empty Optional means the profile rejected the allocation, so nothing is saved and
        // false is returned.
        spent.ifPresent(profile -> AdventureProgression.set(player, profile));
        return spent.isPresent();
    }

    /**
     * Idempotent re-application: every stat's modifier is compared against the target
     * and replaced only when it differs.
     */
    public static void applyStats(ServerPlayer player) {
        applyStats(player, AdventureData.get(player));
    }

    /**
     * Apply the stats of the given profile to the player's attributes. Nothing here
     * touches persistence.
     */
    public static void applyStats(Player player, AdventureProfile profile) {
        // The max health is captured before any modifier changes, so a max-health gain can be
        // added to current health below.
        float oldMax = player.getMaxHealth();
        int level = profile.level();
        for (AdventureStat stat : AdventureStat.VALUES) {
            AttributeInstance instance = player.getAttribute(StatAttributes.attribute(stat));
            if (instance == null) {
                continue;
            }

            Identifier id = StatAttributes.modifierId(stat);
            AttributeModifier.Operation operation = StatAttributes.operation(stat);
            // Spent points and level growth sum into one modifier per attribute.
            double value = stat.bonus(profile.rank(stat)) + LevelGrowth.bonus(stat, level);
            AttributeModifier existing = instance.getModifier(id);
            // A zero total removes the modifier instead of storing a 0 modifier, which keeps the
            // attribute's modifier list minimal.
            if (value == 0.0) {
                if (existing != null) {
                    instance.removeModifier(id);
                }
            } else if (existing == null || existing.amount() != value || existing.operation() != operation) {
                instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, operation));
            }
        }

        float newMax = player.getMaxHealth();
        // Raising max health by 4 heals by 4, capped at the new max. Health is only ever lowered
        // when it now exceeds the new max.
        if (newMax > oldMax && player.isAlive()) {
            player.setHealth(Math.min(newMax, player.getHealth() + (newMax - oldMax)));
        } else if (player.getHealth() > newMax) {
            player.setHealth(newMax);
        }
    }

    private static void onTick(PlayerTickEvent.Post event) {
        // Gear resistance is recomputed once a second, not per tick. The offset spreads
        // players across ticks.
        if (event.getEntity() instanceof ServerPlayer player
                && (player.tickCount + player.getId()) % 20 == 0) {
            RpgStats.applyGearResistances(player);
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AdventureProgression.applyStats(player);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AdventureProgression.applyStats(player);
            // Leaving the End keeps current health. Every other respawn starts at full health
            // under the newly applied max.
            if (!event.isEndConquered()) {
                player.setHealth(player.getMaxHealth());
            }

            return;
        }
    }

    private AdventureProgression() {}
}
