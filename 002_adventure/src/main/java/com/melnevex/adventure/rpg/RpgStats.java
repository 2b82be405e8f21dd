/*
 * Rebuilds a player's RPG attribute modifiers from three named sources: race, skill and gear.
 * applyAll clears the saved group for each source, recomputes race and skill, then hands gear to
 * GearEffects.apply. Each apply method builds a map from (attribute, operation) key to a summed
 * amount and passes it to Modifiers.set under its own source name, so running one method alone
 * replaces only that source's group.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Assembles all RPG-driven attribute modifiers for a player: race bonuses, skill perks, and gear
 * effects. Each source is applied as its own saved {@link Modifiers} group so it can be cleared
 * and re-applied without disturbing other sources.
 */
public final class RpgStats {
    /** Reapply every RPG-driven source. */
    public static void applyAll(ServerPlayer player) {
        // Wipe all known saved sources first.
        for (String source : new String[]{"race", "skill", "gear"}) Modifiers.clearSaved(player, source);
        // Runs only after all three saved groups are cleared, so each source is rebuilt from a
        // clean state.
        applyRace(player);
        applySkills(player);
        GearEffects.apply(player);
    }

    public static void applyRace(ServerPlayer player) {
        Map<Modifiers.Key, Double> mods = new HashMap<>();
        Race race = RpgData.rpg(player).raceOrNull();
        if (race != null) {
            for (Race.Bonus b : race.bonuses()) {
                // merge sums bonuses that share an attribute and operation, so +2 and +3 max
                // health with ADD_VALUE become one +5 entry.
                mods.merge(new Modifiers.Key((Holder) b.attribute().get(), b.operation()), b.amount(), (old, add) -> old + add);
            }
        }
        // Runs even when the race is null, passing an empty map for the race source.
        Modifiers.set(player, "race", mods);
    }

    public static void applySkills(ServerPlayer player) {
        RpgState s = RpgData.rpg(player);
        Map<Modifiers.Key, Double> mods = new HashMap<>();

        // Milestone perks.
        if (s.level(Skill.COMBAT) >= 25) mods.merge(new Modifiers.Key(AdventureAttributes.LIFESTEAL, AttributeModifier.Operation.ADD_VALUE), 0.05, Double::sum);
        // Thresholds stack rather than replace each other, so combat level 50 gets both this crit
        // bonus and the level 25 lifesteal.
        if (s.level(Skill.COMBAT) >= 50) mods.merge(new Modifiers.Key(AdventureAttributes.CRIT_CHANCE, AttributeModifier.Operation.ADD_VALUE), 0.10, Double::sum);
        if (s.level(Skill.MINING) >= 25) mods.merge(new Modifiers.Key(Attributes.BLOCK_BREAK_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_BASE), 0.20, Double::sum);
        if (s.level(Skill.FORAGING) >= 50) mods.merge(new Modifiers.Key(Attributes.MAX_HEALTH, AttributeModifier.Operation.ADD_VALUE), 2.0, Double::sum);
        // Shares its key with the foraging perk, so a player with both skills at 50 gets one +6.0
        // max health entry.
        if (s.level(Skill.FARMING) >= 50) mods.merge(new Modifiers.Key(Attributes.MAX_HEALTH, AttributeModifier.Operation.ADD_VALUE), 4.0, Double::sum);
        if (s.level(Skill.ARCANA) >= 10) mods.merge(new Modifiers.Key(AdventureAttributes.MAX_TUFT, AttributeModifier.Operation.ADD_VALUE), 10.0, Double::sum);
        if (s.level(Skill.ARCANA) >= 25) mods.merge(new Modifiers.Key(AdventureAttributes.TUFT_REGEN, AttributeModifier.Operation.ADD_VALUE), 0.5, Double::sum);
        if (s.level(Skill.ARCANA) >= 50) mods.merge(new Modifiers.Key(AdventureAttributes.SPELL_POWER, AttributeModifier.Operation.ADD_MULTIPLIED_BASE), 0.20, Double::sum);
        Modifiers.set(player, "skill", mods);
    }

    private RpgStats() {
    }
}
