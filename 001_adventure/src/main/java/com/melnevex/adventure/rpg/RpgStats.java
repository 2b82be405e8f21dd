package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.core.resist.CoreResist;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Each system owns one modifier group and replaces it wholesale, so recomputing can never
 * double-add.
 */
public final class RpgStats {

    /**
     * Each name is a modifier group. applyAll clears every group listed here, so a new group must
     * be added to this list too.
     */
    private static final String[] GROUPS = {"race", "skill", "gear", "gear_resist"};

    /** Last-installed set per player, so the worn-gear fast path can skip the write. */
    private static final java.util.Map<ServerPlayer, java.util.Map<Modifiers.Key, Double>> GEAR_RESIST =
            new java.util.WeakHashMap<>();

    /** Full reinstall: run on login and respawn. */
    public static void applyAll(ServerPlayer player) {
        // The saved groups are cleared and the cache is dropped first, so applyGearResistances
        // always writes again after a login or respawn.
        for (String group : GROUPS) {
            Modifiers.clearSaved(player, group);
        }
        GEAR_RESIST.remove(player);
        applyRace(player);
        applySkills(player);
        GearEffects.apply(player);
        applyGearResistances(player);
    }

    /** Installs the chosen race's attribute bonuses. */
    public static void applyRace(ServerPlayer player) {
        java.util.Map<Modifiers.Key, Double> wanted = new java.util.HashMap<>();
        Race race = RpgData.rpg(player).raceOrNull();
        if (race != null) {
            for (Race.Bonus b : race.bonuses()) {
                // Bonuses that share an attribute and operation are summed into one modifier.
                wanted.merge(new Modifiers.Key(b.attribute().get(), b.operation()), b.amount(), Double::sum);
            }
        }
        // An empty map is still written, which removes any earlier race bonus when there is no
        // race.
        Modifiers.set(player, "race", wanted);
    }

    public static void applySkills(ServerPlayer player) {
        RpgState state = RpgData.rpg(player);
        java.util.Map<Modifiers.Key, Double> wanted = new java.util.HashMap<>();

        // Skill rewards (the gameplay half of each perk lives in its own event hook).
        if (state.level(Skill.COMBAT) >= 25) {
            wanted.merge(new Modifiers.Key(AdventureAttributes.LIFESTEAL,
                    AttributeModifier.Operation.ADD_VALUE), 0.05, Double::sum);
        }
        if (state.level(Skill.COMBAT) >= 50) {
            wanted.merge(new Modifiers.Key(AdventureAttributes.CRIT_CHANCE,
                    AttributeModifier.Operation.ADD_VALUE), 0.10, Double::sum);
        }
        if (state.level(Skill.MINING) >= 25) {
            wanted.merge(new Modifiers.Key(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_BREAK_SPEED,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE), 0.20, Double::sum);
        }
        if (state.level(Skill.FORAGING) >= 50) {
            // Foraging 50 and Farming 50 share one key, so together they give a single +6 max
            // health modifier.
            wanted.merge(new Modifiers.Key(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH,
                    AttributeModifier.Operation.ADD_VALUE), 2.0, Double::sum);
        }
        if (state.level(Skill.FARMING) >= 50) {
            wanted.merge(new Modifiers.Key(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH,
                    AttributeModifier.Operation.ADD_VALUE), 4.0, Double::sum);
        }
        // Arcana raises the tuft cap, tuft regen and spell power.
        if (state.level(Skill.ARCANA) >= 10) {
            wanted.merge(new Modifiers.Key(AdventureAttributes.MAX_TUFT,
                    AttributeModifier.Operation.ADD_VALUE), 10.0, Double::sum);
        }
        if (state.level(Skill.ARCANA) >= 25) {
            wanted.merge(new Modifiers.Key(AdventureAttributes.TUFT_REGEN,
                    AttributeModifier.Operation.ADD_VALUE), 0.5, Double::sum);
        }
        if (state.level(Skill.ARCANA) >= 50) {
            wanted.merge(new Modifiers.Key(AdventureAttributes.SPELL_POWER,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE), 0.20, Double::sum);
        }
        Modifiers.set(player, "skill", wanted);
    }

    /**
     * Installs the resistances of every worn piece, rebuilt wholesale and written only when
     * the set actually changed.
     */
    public static void applyGearResistances(ServerPlayer player) {
        java.util.Map<Modifiers.Key, Double> wanted = gearResistances(RpgData.gear(player));
        // An unchanged set skips the write. The map is compared by its contents, not by identity.
        if (wanted.equals(GEAR_RESIST.get(player))) {
            return;
        }
        Modifiers.set(player, "gear_resist", wanted);
        GEAR_RESIST.put(player, wanted);
    }

    /**
     * What a set of gear stacks grants in resistances: each stack's resistances,
     * one copy per legendary item, empty stacks nothing.
     */
    public static java.util.Map<Modifiers.Key, Double> gearResistances(Iterable<ItemStack> gear) {
        java.util.Map<Modifiers.Key, Double> wanted = new java.util.HashMap<>();
        // Each legendary item counts only once.
        java.util.Set<Item> legendaries = new java.util.HashSet<>();
        for (ItemStack stack : gear) {
            if (stack.isEmpty()) {
                continue;
            }
            var worn = stack.typeHolder().getData(CoreResist.RESISTANCES);
            // A second stack of the same legendary item is skipped. Stacks with no resistance data
            // never add an item to the set.
            if (worn == null || stack.getItem() instanceof GearItem g && g.legendary()
                    && !legendaries.add(g)) {
                continue;
            }
            worn.forEach((kind, amount) -> wanted.merge(
                    new Modifiers.Key(kind.attribute(), AttributeModifier.Operation.ADD_VALUE),
                    amount, Double::sum));
        }
        return wanted;
    }

    private RpgStats() {
    }
}
