package com.melnevex.adventure.creature;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * One registered mob: its {@link EntityType}, its spawn egg, its attributes and sounds, the rules
 * for its world spawns, and the tags that say what feeds it and where it spawns.
 *
 * <p>Creatures are declared through {@link Builder} and listed in {@link Creatures}.
 */
public final class Creature<T extends Mob> {

    /** How the creature behaves towards players, which decides its mob category. */
    public enum Kind {
        /** Never attacks. */
        PASSIVE(MobCategory.CREATURE),
        /** Minds its own business until it is provoked. */
        NEUTRAL(MobCategory.CREATURE),
        /** Attacks; spawns by the monster rules. */
        HOSTILE(MobCategory.MONSTER);

        /**
         * Passive and neutral both map to CREATURE, so only hostile creatures spawn by the monster
         * category's caps and rules.
         */
        public final MobCategory category;

        Kind(MobCategory category) {
            this.category = category;
        }
    }

    private final String id;
    private final Kind kind;
    private final DeferredHolder<EntityType<?>, EntityType<T>> type;
    private final DeferredItem<SpawnEggItem> egg;
    private final Supplier<AttributeSupplier.Builder> attributes;
    private final CreatureSounds sounds;
    private final SpawnPlacementType placement;
    private final Heightmap.Types heightmap;
    private final SpawnPlacements.SpawnPredicate<T> spawnRule;

    /** Items tagged {@code melnevex_adventure:<id>_food}. */
    public final TagKey<Item> food;

    /** Blocks tagged {@code melnevex_adventure:<id>_spawnable_on}; the default spawn rule needs one below. */
    public final TagKey<Block> ground;

    private Creature(Builder<T> builder) {
        this.id = builder.id;
        this.kind = builder.kind;

        // Registration is deferred; the lambda configures the type builder later, when the
        // registry fires.
        this.type = Creatures.ENTITIES.registerEntityType(builder.id, builder.factory,
                kind.category, t -> {
                    // Hostile creatures are tracked by clients over range 8, others over 10.
                    t.sized(builder.width, builder.height)
                            .clientTrackingRange(kind == Kind.HOSTILE ? 8 : 10);
                    // Zero or below keeps the vanilla eye height derived from the size; only a
                    // positive value overrides it.
                    if (builder.eyeHeight > 0f) {
                        t.eyeHeight(builder.eyeHeight);
                    }
                    if (kind == Kind.HOSTILE) {
                        // Hostile creatures do not exist in peaceful.
                        t.notInPeaceful();
                    }
                    // The builder's tweak runs last, so it can override any default set above.
                    return builder.tweak.apply(t);
                });

        // The egg is named <id>_spawn_egg and resolves the entity type lazily through the holder.
        this.egg = Creatures.ITEMS.registerItem(builder.id + "_spawn_egg",
                SpawnEggItem::new, p -> p.spawnEgg(type.get()));

        this.attributes = builder.attributes;
        this.sounds = builder.sounds;
        this.placement = builder.placement;
        this.heightmap = builder.heightmap;

        // The tags are derived from the id: a creature "owl" feeds on melnevex_adventure:owl_food
        // and spawns on melnevex_adventure:owl_spawnable_on.
        this.food = TagKey.create(Registries.ITEM, id(builder.id + "_food"));
        this.ground = TagKey.create(Registries.BLOCK, id(builder.id + "_spawnable_on"));

        // An explicit rule wins; otherwise hostile creatures use the vanilla monster rules and all
        // others use onItsGround.
        this.spawnRule = builder.spawnRule != null ? builder.spawnRule
                : kind == Kind.HOSTILE
                        ? (t, level, reason, pos, random) -> Monster.checkMonsterSpawnRules(
                                monsterType(t), level, reason, pos, random)
                        : this::onItsGround;
    }

    /** Views the type as a monster type for the vanilla monster rules used by hostile creatures. */
    @SuppressWarnings("unchecked")
    private static EntityType<? extends Monster> monsterType(EntityType<?> type) {
        return (EntityType<? extends Monster>) type;
    }

    /** Default spawn rule for non-hostile creatures: bright enough, and standing on its ground tag. */
    private boolean onItsGround(EntityType<T> type, ServerLevelAccessor level,
                                EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Spawn reasons that ignore light skip the brightness test; otherwise raw light above 8 is
        // required, so level 8 itself is too dark.
        boolean bright = EntitySpawnReason.ignoresLightRequirements(reason)
                || level.getRawBrightness(pos, 0) > 8;
        // The block under the spawn position must carry the creature's ground tag; an empty tag
        // means the default rule never passes.
        return bright && level.getBlockState(pos.below()).is(ground);
    }

    //region Access

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public EntityType<T> type() {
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

    /**
     * Each call gets a fresh builder from the supplier.
     */
    AttributeSupplier.Builder attributes() {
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
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    //endregion

    //region Builder

    static <T extends Mob> Builder<T> builder(String id, EntityType.EntityFactory<T> factory, Kind kind) {
        return new Builder<>(id, factory, kind);
    }

    /**
     * Declares a creature. Everything but the attributes has a default:
     * {@code 0.6 × 0.9}, placed on the ground, using {@code MOTION_BLOCKING_NO_LEAVES}.
     */
    public static final class Builder<T extends Mob> {
        private final String id;
        private final EntityType.EntityFactory<T> factory;
        private final Kind kind;

        private float width = 0.6f;
        private float height = 0.9f;
        private float eyeHeight;
        private Supplier<AttributeSupplier.Builder> attributes;
        private CreatureSounds sounds = CreatureSounds.NONE;
        private SpawnPlacementType placement = SpawnPlacementTypes.ON_GROUND;
        private Heightmap.Types heightmap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        private SpawnPlacements.SpawnPredicate<T> spawnRule;
        private UnaryOperator<EntityType.Builder<T>> tweak = UnaryOperator.identity();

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

        /** Replaces the default spawn rule of the creature's kind. */
        public Builder<T> spawnRule(SpawnPlacements.SpawnPredicate<T> rule) {
            this.spawnRule = rule;
            return this;
        }

        public Builder<T> placement(SpawnPlacementType type, Heightmap.Types heightmap) {
            this.placement = type;
            this.heightmap = heightmap;
            return this;
        }

        /** Extra settings for the entity type builder, applied after the defaults. */
        public Builder<T> type(UnaryOperator<EntityType.Builder<T>> tweak) {
            this.tweak = tweak;
            return this;
        }

        Creature<T> build() {
            // Attributes have no default, so a creature declared without them fails at build time,
            // not at attribute registration.
            if (attributes == null) {
                throw new IllegalStateException(id + ": a creature needs attributes");
            }
            return new Creature<>(this);
        }
    }

    //endregion
}
