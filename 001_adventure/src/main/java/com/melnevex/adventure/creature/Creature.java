/*
 * Describes one mod creature and registers it. A Builder gathers size, attributes, sounds,
 * movement, spawn and behaviour settings, build() checks them, and the private constructor then
 * registers the entity type with Creatures.ENTITIES and a spawn egg with Creatures.ITEMS. The
 * constructor derives anything left unset (mob category, spawn placement, a default spawn rule)
 * from Kind and Movement. Every spawn rule, custom or default, is wrapped so it must also pass the
 * creature's SpawnConditions. type() and egg() read deferred holders, so they only return values
 * once registration has run.
 */
package com.melnevex.adventure.creature;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * One creature: its entity type, spawn egg, spawn rule and shared defaults, set up through
 * a {@link #builder builder}.
 */
public final class Creature<T extends Mob> {
    /** Default breath length in seconds. */
    public static final int DEFAULT_BREATH_SECONDS = 240;
    /** Default per-tick swim turn cap in degrees. */
    public static final int DEFAULT_SWIM_TURN = 10;

    /** Behaviour slot; sets the base mob category. */
    public enum Kind {
        PASSIVE(MobCategory.CREATURE),
        NEUTRAL(MobCategory.CREATURE),
        /**
         * HOSTILE also shortens the client tracking range to 8, keeps the type out of peaceful
         * difficulty and switches the default spawn rules to the monster and dark-water checks.
         */
        HOSTILE(MobCategory.MONSTER),
        /**
         * SUMMONED keeps MISC even with aquatic movement, because the constructor skips the water
         * creature category for it.
         */
        SUMMONED(MobCategory.MISC);

        public final MobCategory category;

        Kind(MobCategory category) {
            this.category = category;
        }
    }

    /** Locomotion style; decides the default category, placement and spawn rule. */
    public enum Movement {
        WALK,
        SWIM,
        DIVE,
        FLY,
        CRAWL;

        /** Lives in water: water placement and water spawn rules by default. */
        public boolean aquatic() {
            // CRAWL counts as aquatic, so crawlers get water placement, the water creature
            // category and water spawn rules; WALK and FLY do not.
            return this == SWIM || this == DIVE || this == CRAWL;
        }

        /**
         * True for SWIM and CRAWL; DIVE is aquatic and swims but returns false here.
         */
        public boolean gills() {
            return this == SWIM || this == CRAWL;
        }

        /**
         * CRAWL is aquatic but returns false here.
         */
        public boolean swims() {
            return this == SWIM || this == DIVE;
        }
    }

    /** Light style. */
    public enum Light {
        ANY,
        SHY,
        SEEKING
    }

    /** Glow style: steady or pulsing. */
    public enum Glow {
        STEADY,
        PULSE
    }

    private final String id;
    private final Kind kind;
    private final Movement movement;
    private final MobCategory category;
    private final DeferredHolder<EntityType<?>, EntityType<T>> type;
    private final DeferredItem<SpawnEggItem> egg;
    private final Supplier<AttributeSupplier.Builder> attributes;
    private final CreatureSounds sounds;
    private final SpawnPlacementType placement;
    private final Heightmap.Types heightmap;
    private final SpawnPlacements.SpawnPredicate<T> spawnRule;
    /**
     * Group size; build() rejects values below 1.
     */
    private final int school;
    /**
     * Stored in ticks, converted from the builder's seconds at 20 ticks per second.
     */
    private final int breathTicks;
    private final int swimTurn;
    private final Light light;
    private final Glow glow;
    /** Item tag of this creature's food. */
    public final TagKey<Item> food;
    /** What it may stand on to spawn. */
    public final TagKey<Block> ground;

    private Creature(Builder<T> b) {
        id = b.id;
        kind = b.kind;
        movement = b.movement;
        // aquatic creatures default to the water creature category, unless hostile or summoned
        boolean water = movement.aquatic();
        // Precedence: an explicit builder category wins, then WATER_CREATURE for aquatic PASSIVE
        // or NEUTRAL creatures, then the Kind's own category. For example, a NEUTRAL SWIM creature
        // gets WATER_CREATURE, while a HOSTILE DIVE creature stays MONSTER.
        category =
                b.category != null
                        ? b.category
                        : water && kind != Kind.HOSTILE && kind != Kind.SUMMONED
                                ? MobCategory.WATER_CREATURE
                                : kind.category;
        // The category must be settled first because it is passed to the entity type registration.
        // The tweak runs last, so it can override the size and tracking range set before it; eye
        // height is only set when the builder was given a positive value.
        type = Creatures.ENTITIES.registerEntityType(id, b.factory, category, t -> {
            t.sized(b.width, b.height).clientTrackingRange(kind == Kind.HOSTILE ? 8 : 10);
            if (b.eyeHeight > 0) {
                t.eyeHeight(b.eyeHeight);
            }
            if (kind == Kind.HOSTILE) {
                t.notInPeaceful();
            }
            return b.tweak.apply(t);
        });
        // type.get() sits inside the properties lambda, so the entity type holder is read only
        // when that lambda runs, not during this constructor.
        egg = Creatures.ITEMS.registerItem(id + "_spawn_egg", SpawnEggItem::new, p -> p.spawnEgg(type.get()));
        attributes = b.attributes;
        sounds = b.sounds;
        // Without an explicit placement, aquatic creatures spawn IN_WATER and all others
        // ON_GROUND; the heightmap always comes from the builder.
        placement = b.placement != null ? b.placement : (water ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND);
        heightmap = b.heightmap;
        school = b.school;
        // With the default of 240 seconds this gives 4800 ticks.
        breathTicks = b.breathSeconds * 20;
        swimTurn = b.swimTurn;
        light = b.light;
        glow = b.glow;
        // Both tags are named after the id in the mod namespace: an id of crab gives the item tag
        // crab_food and the block tag crab_spawnable_on.
        food = TagKey.create(Registries.ITEM, id(id + "_food"));
        ground = TagKey.create(Registries.BLOCK, id(id + "_spawnable_on"));
        // the custom or default spawn rule, AND-ed with the creature's spawn conditions
        SpawnPlacements.SpawnPredicate<T> base = b.spawnRule != null ? b.spawnRule : defaultRule();
        // The base rule runs first and the && short-circuits, so SpawnConditions are only
        // consulted for positions the base rule already accepts.
        spawnRule = (t, level, reason, pos, random) -> base.test(t, level, reason, pos, random)
                && conditionsAllow(t, level, reason, pos);
    }

    /**
     * Chooses a rule by movement, then by kind. Aquatic creatures get a water check, and CRAWL
     * adds a floor check. Hostile land creatures use the vanilla monster rules, and other land
     * creatures need light and their ground tag. The returned rules read the ground tag through
     * this, which the constructor sets before calling here.
     */
    private SpawnPlacements.SpawnPredicate<T> defaultRule() {
        if (movement.aquatic()) {
            // aquatic creatures need water (dark water when hostile); crawlers also need a sturdy floor
            SpawnPlacements.SpawnPredicate<T> wet = kind == Kind.HOSTILE ? Creature::darkWater : Creature::inWater;
            if (movement != Movement.CRAWL) {
                return wet;
            }
            return (t, level, reason, pos, random) -> wet.test(t, level, reason, pos, random) && onItsFloor(level, pos);
        }
        // The double cast lets an entity type bounded only by Mob be handed to the monster spawn
        // check.
        return kind == Kind.HOSTILE
                ? (t, level, reason, pos, random) -> Monster.checkMonsterSpawnRules(
                        (EntityType<? extends Monster>) (EntityType<?>) t, level, reason, pos, random)
                : this::onItsGround;
    }

    private static <T extends Mob> boolean inWater(
            EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Needs water fluid at the position and a height at or below sea level; with sea level 63,
        // y 63 passes and y 64 fails.
        return level.getFluidState(pos).is(FluidTags.WATER) && pos.getY() <= level.getSeaLevel();
    }

    private static <T extends Mob> boolean darkWater(
            EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Light is only checked when the spawn reason does not ignore light requirements.
        return inWater(type, level, reason, pos, random)
                && (EntitySpawnReason.ignoresLightRequirements(reason) || Monster.isDarkEnoughToSpawn(level, pos, random));
    }

    private boolean onItsFloor(ServerLevelAccessor level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        // The block below must present a sturdy top face before the tag is considered.
        if (!floor.isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        // An empty ground tag accepts any sturdy floor; otherwise the floor block must be in the
        // tag.
        return floor.is(ground) || !BuiltInRegistries.BLOCK.getTagOrEmpty(ground).iterator().hasNext();
    }

    private boolean onItsGround(
            EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Needs raw brightness of 9 or more unless the reason ignores light. Unlike onItsFloor
        // there is no empty-tag fallback, so the block below must be in the ground tag.
        boolean bright = EntitySpawnReason.ignoresLightRequirements(reason) || level.getRawBrightness(pos, 0) > 8;
        return bright && level.getBlockState(pos.below()).is(ground);
    }

    private static boolean conditionsAllow(
            EntityType<?> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos) {
        SpawnConditions conditions = SpawnConditions.of(type);
        // When SpawnConditions.of returns null for the type, the spawn is allowed.
        return conditions == null || conditions.allows(level, pos, reason);
    }

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public Movement movement() {
        return movement;
    }

    public MobCategory category() {
        return category;
    }

    public EntityType<T> type() {
        // Resolves the deferred holder, so it only works once the entity type is registered.
        return type.get();
    }

    public DeferredHolder<EntityType<?>, EntityType<T>> holder() {
        return type;
    }

    public SpawnEggItem egg() {
        return egg.get();
    }

    public CreatureSounds sounds() {
        return sounds;
    }

    public int school() {
        return school;
    }

    public int breathTicks() {
        return breathTicks;
    }

    public int swimTurn() {
        return swimTurn;
    }

    public Light light() {
        return light;
    }

    public Glow glow() {
        return glow;
    }

    AttributeSupplier.Builder attributes() {
        // Calls the supplier on every use rather than caching its result.
        return attributes.get();
    }

    SpawnPlacementType placement() {
        return placement;
    }

    Heightmap.Types heightmap() {
        return heightmap;
    }

    SpawnPlacements.SpawnPredicate<T> spawnRule() {
        return spawnRule;
    }

    static Identifier id(String path) {
        // Builds an Identifier in the melnevex_adventure namespace; the constructor uses it for
        // the food and ground tag names.
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    static <T extends Mob> Builder<T> builder(String id, EntityType.EntityFactory<T> factory, Kind kind) {
        return new Builder<>(id, factory, kind);
    }

    /** Declarative setup for a creature. */
    public static final class Builder<T extends Mob> {
        private final String id;
        private final EntityType.EntityFactory<T> factory;
        private final Kind kind;
        /**
         * eyeHeight stays 0 unless set, and the constructor then skips setting an eye height.
         */
        private float width = 0.6f, height = 0.9f, eyeHeight;
        /**
         * build() throws while this is still null.
         */
        private Supplier<AttributeSupplier.Builder> attributes; // required
        private CreatureSounds sounds = CreatureSounds.NONE;
        private Movement movement = Movement.WALK;
        /**
         * Null here and in placement lets the constructor derive the value from kind and movement.
         */
        private MobCategory category;
        private SpawnPlacementType placement;
        private Heightmap.Types heightmap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        /**
         * Null selects the default rule for the creature's kind and movement.
         */
        private SpawnPlacements.SpawnPredicate<T> spawnRule;
        private UnaryOperator<EntityType.Builder<T>> tweak = UnaryOperator.identity();
        private int school = 1;
        private int breathSeconds = DEFAULT_BREATH_SECONDS;
        private int swimTurn = DEFAULT_SWIM_TURN;
        private Light light = Light.ANY;
        private Glow glow = Glow.STEADY;

        private Builder(String id, EntityType.EntityFactory<T> factory, Kind kind) {
            this.id = id;
            this.factory = factory;
            this.kind = kind;
        }

        public Builder<T> size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> attributes(Supplier<AttributeSupplier.Builder> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder<T> sounds(CreatureSounds sounds) {
            this.sounds = sounds;
            return this;
        }

        public Builder<T> spawnRule(SpawnPlacements.SpawnPredicate<T> rule) {
            this.spawnRule = rule;
            return this;
        }

        public Builder<T> movement(Movement movement) {
            this.movement = movement;
            return this;
        }

        /** Overrides the default mob category. */
        public Builder<T> category(MobCategory category) {
            this.category = category;
            return this;
        }

        /**
         * Sets placement and heightmap together; otherwise the heightmap stays
         * MOTION_BLOCKING_NO_LEAVES even when placement is derived.
         */
        public Builder<T> placement(SpawnPlacementType type, Heightmap.Types heightmap) {
            this.placement = type;
            this.heightmap = heightmap;
            return this;
        }

        /** Extra tweaks applied to the entity type builder. */
        public Builder<T> type(UnaryOperator<EntityType.Builder<T>> tweak) {
            // Replaces any earlier tweak rather than chaining it.
            this.tweak = tweak;
            return this;
        }

        /** School/group size. */
        public Builder<T> school(int size) {
            this.school = size;
            return this;
        }

        /** Breath length in seconds (default {@link Creature#DEFAULT_BREATH_SECONDS}). */
        public Builder<T> breath(int seconds) {
            this.breathSeconds = seconds;
            return this;
        }

        /** Per-tick swim turn cap in degrees (default {@link Creature#DEFAULT_SWIM_TURN}). */
        public Builder<T> swimTurn(int degreesPerTick) {
            this.swimTurn = degreesPerTick;
            return this;
        }

        /** Light style (default {@link Light#ANY}). */
        public Builder<T> light(Light light) {
            this.light = light;
            return this;
        }

        /** Glow style (default {@link Glow#STEADY}). */
        public Builder<T> glow(Glow glow) {
            this.glow = glow;
            return this;
        }

        /**
         * Validates, then constructs; construction registers the entity type and spawn egg, so
         * each successful call registers both.
         */
        Creature<T> build() {
            if (attributes == null) {
                throw new IllegalStateException(id + ": a creature needs attributes");
            }
            // HOSTILE with FLY is rejected outright.
            if (kind == Kind.HOSTILE && movement == Movement.FLY) {
                throw new IllegalStateException(id + ": flying hostile mobs are not set up yet");
            }
            // School, breath and swim turn must each be 1 or more; for example, breath(0) makes
            // this throw.
            if (school < 1 || breathSeconds < 1 || swimTurn < 1) {
                throw new IllegalStateException(id + ": school, breath and swim turn must be at least 1");
            }
            return new Creature<>(this);
        }
    }
}
