package com.melnevex.adventure.rpg;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.core.bond.Bonds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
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
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

/**
 * Mob levels and the stat boosts that follow from them.
 *
 * <p>Depth counts blocks of cover overhead, not a Y coordinate: a mob standing in the open is not
 * deep, however low it stands.</p>
 */
public final class MobScaling {

    /** Highest level a mob can reach. */
    public static final int MAX_LEVEL = 100;

    /** Cover overhead at which depth starts adding levels. */
    public static final int SHALLOW_COVER = 64;

    /** Cover overhead from which a place counts as deep. */
    public static final int DEEP_COVER = 96;

    /** Blocks of cover past {@link #DEEP_COVER} per extra level of depth bonus. */
    public static final int COVER_PER_LEVEL = 100;

    /** The most levels depth can add. */
    public static final int MAX_DEPTH_BONUS = 15;

    /** How far below the ground top sea ice still makes water count as open. */
    private static final int ICE_LID = 64;

    private MobScaling() {
    }

    /**
     * A mob's level from its distance to spawn, rock cover, dimension, world age, the nearby
     * players' level and a luck roll, clamped to 1..{@link #MAX_LEVEL}.
     *
     * <p>See the class note for why depth means rock above ({@link #rockCover(Level, BlockPos)})
     * and not a Y coordinate.</p>
     */
    public static int levelForCover(double distanceFromSpawn, int cover, int dimensionBonus,
                                    long worldDays, double nearbyPlayerLevel, int luck) {
        double level = 1.0;
        // Distance term: 9000 blocks gives 30, the cap.
        level += Math.min(30.0, distanceFromSpawn / 300.0); // one level per 300 blocks, up to 30
        level += depthBonus(cover);                       // counted from the place, not its height
        level += dimensionBonus;
        // One level per week of world age, up to 10.
        level += Math.min(10, worldDays / 7);
        // Average level 40 nearby adds 10.
        level += nearbyPlayerLevel / 4.0;              // a quarter of the nearby players' average level
        level += luck;
        // Rounded before clamping, so 0.4 becomes 0 and then 1; the result always lies in 1..100.
        return Math.clamp(Math.round(level), 1, MAX_LEVEL);
    }

    /**
     * What having rock over your head is worth in levels.
     *
     * <p>Nothing above the {@link #SHALLOW_COVER shallow} line, 3 up to {@link #DEEP_COVER}, then 6
     * plus one per {@link #COVER_PER_LEVEL} blocks, capped at {@link #MAX_DEPTH_BONUS}.</p>
     */
    public static int depthBonus(int cover) {
        if (cover < SHALLOW_COVER) return 0;
        if (cover < DEEP_COVER) return 3;
        // Cover 96 gives 6, 296 gives 8; from 996 blocks up the bonus stays at 15.
        return Math.min(MAX_DEPTH_BONUS, 6 + (cover - DEEP_COVER) / COVER_PER_LEVEL);
    }

    /** Blocks between {@code y} and the ground top above it, never negative. */
    public static int cover(int y, int groundTop) {
        // A position above the ground top counts as no cover rather than negative.
        return Math.max(0, groundTop - y);
    }

    /** The measurement above, made against the ocean floor heightmap. */
    public static int rockCover(Level level, BlockPos pos) {
        // Top of the ground, ignoring water.
        int ground = level.getHeight(
                Heightmap.Types.OCEAN_FLOOR, pos.getX(), pos.getZ());
        int cover = cover(pos.getY(), ground);
        // Dry positions, or those with nothing above, keep the plain measure; only water needs the
        // surface check.
        if (cover == 0 || !level.getFluidState(pos).is(FluidTags.WATER)) return cover;

        // Climb through the water to its surface.
        BlockPos.MutableBlockPos up = pos.mutable();
        // Stops at the ground top so the climb cannot run past the measured column.
        while (up.getY() < ground && level.getFluidState(up).is(FluidTags.WATER)) {
            up.move(Direction.UP);
        }
        // Sea ice close to the ground top is open water, not rock overhead.
        boolean seaIce = ground - up.getY() <= ICE_LID
                && level.getBlockState(up).is(BlockTags.ICE);
        // Cover without sea ice stays the full value, even though part of it is water.
        return seaIce ? 0 : cover;
    }

    /** Whether depth is measured here at all: only in dimensions with skylight and no ceiling. */
    public static boolean depthCounts(DimensionType type) {
        // The Nether, having a ceiling, and the End, lacking skylight, never get a depth bonus.
        return type.hasSkyLight() && !type.hasCeiling();
    }

    /** 3% plus 0.1% per level, capped at 12%. */
    public static double eliteChance(int level) {
        // Level 90 reaches the 12% cap: 0.03 + 0.09.
        return Math.min(0.12, 0.03 + 0.001 * level);
    }

    public static double healthMultiplier(int level) {
        // Used as an added multiplier on the base, so level 1 adds nothing and the 0.07 step gives
        // the total.
        return 0.07 * (level - 1);                     // level 31 → 3.1x
    }

    public static double damageMultiplier(int level) {
        return 0.04 * (level - 1);                     // level 31 → 2.2x
    }

    public static double armorBonus(int level) {
        return 0.12 * (level - 1);
    }

    /**
     * Experience for killing a mob: grows with its max health and level, more for elites and
     * champions, and never below 1.
     */
    public static long killXp(float maxHealth, MobInfo info) {
        // A 20-health mob at level 11 gives (4 + 6.67) * 1.8 ≈ 19.2, rounded to 19.
        double xp = (4.0 + maxHealth / 3.0) * (1.0 + 0.08 * Math.max(0, info.level() - 1));
        if (info.elite()) xp *= 2.5;
        if (info.champion()) xp *= 2.0;
        return Math.max(1L, Math.round(xp));
    }

    /** Modded mobs that should scale even though they are not {@link Enemy}. */
    public static final TagKey<EntityType<?>> LEVELED =
        TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melnevex_adventure", "leveled"));

    public static boolean scales(LivingEntity entity) {
        return (entity instanceof Enemy
                || entity.typeHolder().is(LEVELED))
            && !entity.typeHolder().is(Tags.EntityTypes.BOSSES)
            && !Bonds.isSummon(entity); // summons do not scale
    }

    public static void assign(ServerLevel level,
                              LivingEntity mob) {
        RandomSource random = mob.getRandom();
        BlockPos pos = mob.blockPosition();
        BlockPos spawn = level.getRespawnData().pos();
        // Distance is horizontal only: the spawn point is moved to the mob's own height.
        double distance = Math.sqrt(pos.distSqr(
            new BlockPos(spawn.getX(), pos.getY(), spawn.getZ())));

        int dim = level.dimension() == Level.OVERWORLD ? 0
            : level.dimension() == Level.NETHER ? 12
            : level.dimension() == Level.END ? 25
            // any other dimension
            : 15;

        // One day is 24000 ticks.
        long days = level.getGameTime() / 24000L;
        double nearby = 0;
        int count = 0;
        for (Player player : level.getEntitiesOfClass(Player.class,
                mob.getBoundingBox().inflate(64))) {
            nearby += AdventureData.get(player).level();
            count++;
        }
        // Without players nearby the average stays 0 instead of dividing by zero.
        if (count > 0) nearby /= count;

        // Only where depth is measured at all.
        int cover = depthCounts(level.dimensionType()) ? rockCover(level, pos) : 0;
        // Luck is one of -1, 0, 1 or 2.
        int lvl = levelForCover(distance, cover, dim, days, nearby, random.nextInt(4) - 1);

        int affixes = 0;
        if (random.nextDouble() < eliteChance(lvl)) {
            // A mutable copy, so the second pick cannot draw the same affix as the first.
            List<Affix> pool = new ArrayList<>(List.of(Affix.VALUES));
            affixes |= pool.remove(random.nextInt(pool.size())).bit();
            // A second affix comes with a 20% chance, only for mobs already elite.
            if (random.nextDouble() < 0.2) affixes |= pool.remove(random.nextInt(pool.size())).bit();
        }

        MobInfo info = new MobInfo(lvl, affixes);
        mob.setData(RpgData.MOB, info);
        apply(mob, info);
        // Health is set after the modifiers raise the maximum, or the mob would start at its old
        // health.
        mob.setHealth(mob.getMaxHealth()); // start at the new maximum
    }

    private static void apply(LivingEntity mob, MobInfo info) {
        int l = info.level();

        double health = healthMultiplier(l)
            + (info.elite() ? 0.5 : 0) + (info.has(Affix.JUGGERNAUT) ? 1.0 : 0);
        double damage = damageMultiplier(l) + (info.has(Affix.BRUTAL) ? 0.4 : 0);
        double armor = armorBonus(l) + (info.has(Affix.ARMORED) ? 8 : 0);

        modify(mob, Attributes.MAX_HEALTH, health, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ATTACK_DAMAGE, damage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);

        if (info.has(Affix.ARMORED))
            modify(mob, Attributes.ARMOR_TOUGHNESS, 4, AttributeModifier.Operation.ADD_VALUE);
        if (info.has(Affix.SWIFT))
            modify(mob, Attributes.MOVEMENT_SPEED, 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (info.has(Affix.JUGGERNAUT))
            modify(mob, Attributes.KNOCKBACK_RESISTANCE, 0.8, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Every modifier shares an id, so reapplying replaces instead of stacking. */
    private static final Identifier LEVEL_ID =
        Identifier.fromNamespaceAndPath("melnevex_adventure", "mob/level");

    private static void modify(LivingEntity mob,
                               Holder<Attribute> attribute,
                               double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // Attributes the mob lacks are skipped; a zero amount adds no modifier, so a level 1 mob
        // keeps its base values.
        if (instance == null || amount == 0) return;
        instance.addOrReplacePermanentModifier(new AttributeModifier(LEVEL_ID, amount, op));
    }
}
