package com.melnevex.adventure.progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Applies the character the account describes: stat modifiers onto the player's
 * attributes. Everything is re-derived from {@link AdventureData} on every login
 * and respawn — the attachment is the single source of truth.
 */
public final class AdventureProgression {

    private AdventureProgression() {
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onLogin);
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onRespawn);
    }

    /**
     * Validates a character server-side, stores it and reapplies its stats —
     * the common path for every change to the account (a stat spend, a respec,
     * a channel).
     */
    public static void set(ServerPlayer player, AdventureProfile profile) {
        // Spent points can exceed earned ones if a loaded account holds ranks its xp never paid
        // for.
        if (profile.spent() > profile.earned()) {
            // Defensive: a corrupt account (e.g. hand-edited NBT) forfeits its
            // points rather than carrying an un-payable debt. Levels are kept.
            profile = profile.respec();
        }
        player.setData(AdventureData.PROFILE, profile);
        applyStats(player);
    }

    /**
     * Converts {@code requested} vanilla levels into RPG XP, subtracting exactly
     * what was converted. Returns the XP gained (0 if nothing fit).
     */
    public static long channel(ServerPlayer player, int requested) {
        var profile = AdventureData.get(player);
        // Counting fits against the current xp keeps any levels past the cap with the player.
        int levels = AdventureLevels.channelable(player.experienceLevel, requested, profile.xp());
        if (levels <= 0) return 0;
        // Valued from the level before deduction, so the levels removed and the XP paid for them
        // match.
        long gained = AdventureLevels.channelValue(player.experienceLevel, levels);
        player.giveExperienceLevels(-levels);
        set(player, profile.plusXp(gained));
        return gained;
    }

    /**
     * Spends the staged deltas. Returns {@code true} if they were legal and
     * applied.
     */
    public static boolean spend(ServerPlayer player, int[] deltas) {
        var next = AdventureData.get(player).spend(deltas);
        next.ifPresent(profile -> set(player, profile));
        return next.isPresent();
    }

    /** Writes the account's ranks onto the player's attribute instances. */
    public static void applyStats(ServerPlayer player) {
        AdventureProfile profile = AdventureData.get(player);
        // Taken before the modifiers change so the health change can be measured.
        float oldMax = player.getMaxHealth();
        for (AdventureStat stat : AdventureStat.VALUES) {
            var instance = player.getAttribute(StatAttributes.attribute(stat));
            if (instance == null) continue;
            var id = StatAttributes.modifierId(stat);
            int ranks = profile.rank(stat);
            // Rank 0 removes the modifier, so a respec leaves no zero-valued modifier behind.
            if (ranks == 0) {
                instance.removeModifier(id);
            } else {
                // addOrReplace, not addPermanent: spending points must REPLACE the old tier.
                instance.addOrReplacePermanentModifier(new AttributeModifier(
                        id, stat.bonus(ranks), StatAttributes.operation(stat)));
            }
        }
        // Vitality may have shifted the max: a raised max fills with the gain, and a
        // lowered one clamps current health instead of overflowing.
        float newMax = player.getMaxHealth();
        // Not on a dead player, so health is not raised on a corpse.
        if (newMax > oldMax && player.isAlive()) {
            player.setHealth(Math.min(newMax, player.getHealth() + (newMax - oldMax)));
        } else if (player.getHealth() > newMax) {
            player.setHealth(newMax);
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Applied on every login because the attribute modifiers follow the stored ranks and are
        // re-derived each time.
        if (event.getEntity() instanceof ServerPlayer player) applyStats(player);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        applyStats(player);
        // A real respawn starts at full health; returning from the End keeps current health.
        if (!event.isEndConquered()) player.setHealth(player.getMaxHealth());
    }
}
