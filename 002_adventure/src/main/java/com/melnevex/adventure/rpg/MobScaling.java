/*
 * Gives a hostile mob a level and elite affixes when assign runs, stores them as MobInfo
 * attachment data, and turns them into permanent attribute modifiers. The level comes from
 * levelFor. Its inputs are horizontal distance from world spawn, depth, dimension, in-game days,
 * the average adventure level of nearby players and a random term. The affix roll uses eliteChance
 * for that level. apply then adds health, damage and armor modifiers, and killXp later turns the
 * stored MobInfo into experience.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.progression.AdventureData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.Tags;

public final class MobScaling {
    public static final int MAX_LEVEL = 100;
    /**
     * Every modifier this class adds uses this one identifier. A repeated apply therefore replaces
     * the previous modifier on each attribute instead of stacking a second one.
     */
    private static final Identifier LEVEL_ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "mob/level");

    /**
     * The level math, without side effects.
     */
    public static int levelFor(double distanceFromSpawn, int y, int dimensionBonus, long worldDays, double nearbyPlayerLevel, int luck) {
        // Worked example: distance 3000, y -40, overworld bonus 0, 14 days, nearby level 20 and
        // luck 0 give 1 + 10 + 6 + 0 + 2 + 5 + 0 = 24. Distance stops adding at 9000 blocks and
        // days at 70.
        double level = 1.0;
        level += Math.min(30.0, distanceFromSpawn / 300.0);
        if (y < 0) level += 3.0;
        if (y < -32) level += 3.0;
        level += dimensionBonus;
        // This is integer division on a long, so 13 days add 1, not 1.86.
        level += Math.min(10, worldDays / 7);
        level += nearbyPlayerLevel / 4.0;
        level += luck;
        // Math.round yields a long, and the clamp brings it into 1 to MAX_LEVEL, so a large
        // negative luck or a huge bonus still gives a valid level.
        return Math.clamp(Math.round(level), 1, MAX_LEVEL);
    }

    /** Elite chance grows with level, capped at 12%. */
    public static double eliteChance(final int level) {
        // Level 10 gives 0.04, and the 0.12 cap is reached at level 90.
        return Math.min(0.12, 0.03 + 0.001 * level);
    }

    public static double healthMultiplier(final int level) {
        // These three return 0 at level 1, so a level-1 mob gets no base scaling. Level 11 gives
        // +70% base health, +40% base damage and +1.2 armor.
        return 0.07 * (level - 1);
    }

    public static double damageMultiplier(final int level) {
        return 0.04 * (level - 1);
    }

    public static double armorBonus(final int level) {
        return 0.12 * (level - 1);
    }

    /** Level-scaled combat XP, so killing a 90 is worth more than a 12. */
    public static long killXp(final float maxHealth, final MobInfo info) {
        // Example: 20 max health at level 11 gives (4 + 6.67) * 1.8 = 19.2, rounded to 19. An
        // elite makes that 48, and a champion, being elite too, 96. The result is never below 1.
        double xp = (4.0 + maxHealth / 3.0) * (1.0 + 0.08 * Math.max(0, info.level() - 1));
        if (info.elite()) xp *= 2.5;
        if (info.champion()) xp *= 2.0;
        return Math.max(1, Math.round(xp));
    }

    /** Any entity in this tag scales like an enemy. */
    public static final TagKey<EntityType<?>> LEVELED = TagKey.create(
            Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("melnevex_adventure", "leveled"));

    public static boolean scales(final LivingEntity entity) {
        // Anything tagged as a boss is excluded, even when it is an Enemy or in LEVELED.
        return (entity instanceof Enemy || entity.typeHolder().is(LEVELED)) && !entity.typeHolder().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Gives a mob its level and affixes. Level comes from the function above;
     * the levels of players within 64 blocks raise it.
     */
    public static void assign(final ServerLevel level, final LivingEntity mob) {
        final RandomSource random = mob.getRandom();
        final BlockPos pos = mob.blockPosition();
        final BlockPos spawn = level.getRespawnData().pos();
        // The spawn point is moved to the mob's Y, so only horizontal distance counts toward
        // level.
        final double distance = Math.sqrt(pos.distSqr(new BlockPos(spawn.getX(), pos.getY(), spawn.getZ())));

        // Dimension bonus: 0 in the overworld, 12 in the nether, 25 in the end, and 15 in any
        // other dimension.
        final int dimension = level.dimension() == Level.OVERWORLD
                ? 0 : level.dimension() == Level.NETHER
                ? 12 : level.dimension() == Level.END
                ? 25 : 15;
        final long days = level.getGameTime() / 24_000;

        double nearby = 0.0;
        int count = 0;
        // Players are found in the mob's bounding box grown by 64 on each side, which is a box,
        // not a sphere. Their adventure levels are averaged; with no players found, nearby stays
        // 0.
        for (final Player player : level.getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(64.0))) {
            nearby += AdventureData.get(player).level();
            count++;
        }
        if (count > 0) nearby /= count;

        // The luck term is random from -1 to 2.
        final int lvl = levelFor(distance, pos.getY(), dimension, days, nearby, random.nextInt(4) - 1);

        int affixes = 0;
        if (random.nextDouble() < eliteChance(lvl)) {
            // The first affix is removed from a fresh copy of all values, so the second roll,
            // taken with 20% chance, cannot repeat it.
            final List<Affix> pool = new ArrayList<>(List.of(Affix.VALUES));
            affixes |= pool.remove(random.nextInt(pool.size())).bit();
            if (random.nextDouble() < 0.2) {
                affixes |= pool.remove(random.nextInt(pool.size())).bit();
            }
        }

        final MobInfo info = new MobInfo(lvl, affixes);
        mob.setData(RpgData.MOB, info);
        apply(mob, info);
        // Health is refilled to the new maximum because the health modifier raises max health
        // without raising current health.
        mob.setHealth(mob.getMaxHealth());
    }

    private static void apply(final LivingEntity mob, final MobInfo info) {
        final int l = info.level();
        // An elite adds +50% base health, and JUGGERNAUT adds a further +100% on top of the level
        // term. BRUTAL adds +40% damage, and ARMORED adds 8 flat armor.
        final double health = healthMultiplier(l)
                + (info.elite() ? 0.5 : 0.0)
                + (info.has(Affix.JUGGERNAUT) ? 1.0 : 0.0);
        final double damage = damageMultiplier(l)
                + (info.has(Affix.BRUTAL) ? 0.4 : 0.0);
        final double armor = armorBonus(l) + (info.has(Affix.ARMORED) ? 8 : 0);

        modify(mob, Attributes.MAX_HEALTH, health, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ATTACK_DAMAGE, damage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
        if (info.has(Affix.ARMORED)) modify(mob, Attributes.ARMOR_TOUGHNESS, 4.0, AttributeModifier.Operation.ADD_VALUE);
        if (info.has(Affix.SWIFT)) modify(mob, Attributes.MOVEMENT_SPEED, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (info.has(Affix.JUGGERNAUT)) modify(mob, Attributes.KNOCKBACK_RESISTANCE, 0.8, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modify(final LivingEntity mob, final Holder<Attribute> attribute, final double amount, final AttributeModifier.Operation op) {
        final AttributeInstance instance = mob.getAttribute(attribute);
        // A zero amount adds nothing, and a mob type without the attribute is skipped without
        // error.
        if (instance == null || amount == 0.0) return;
        instance.addOrReplacePermanentModifier(new AttributeModifier(LEVEL_ID, amount, op));
    }

    private MobScaling() {}
}
