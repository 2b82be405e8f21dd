// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: only what this project calls.
package net.minecraft.world.entity;

public class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.Mob> CHICKEN = vanilla("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<net.minecraft.world.entity.Mob> SHEEP = vanilla("sheep", MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<net.minecraft.world.entity.Mob> SKELETON = vanilla("skeleton", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<net.minecraft.world.entity.Mob> STRAY = vanilla("stray", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<net.minecraft.world.entity.Mob> CAVE_SPIDER = vanilla("cave_spider", MobCategory.MONSTER, 0.7F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.Mob> DROWNED = vanilla("drowned", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.Mob> MOOSHROOM = vanilla("mooshroom", MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = vanilla("pig", net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = vanilla("armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    /** An arrow: an entity that is not a mob. */
    public static final EntityType<net.minecraft.world.entity.Entity> ARROW = vanilla("arrow", (type, level) -> new net.minecraft.world.entity.Entity(type, level) { }, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.Mob> IRON_GOLEM = vanilla("iron_golem", MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<net.minecraft.world.entity.Mob> GOAT = vanilla("goat", MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<net.minecraft.world.entity.Mob> COD = vanilla("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<net.minecraft.world.entity.Mob> WITHER = vanilla("wither", MobCategory.MONSTER, 0.9F, 3.5F);
    /** A player comes with its connection, never from its type. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = vanilla("creeper", net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = vanilla("zombie", net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = vanilla("husk", net.minecraft.world.entity.monster.zombie.Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = vanilla("villager", net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = vanilla("wolf", net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<net.minecraft.world.entity.Mob> SPIDER = vanilla("spider", MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = vanilla("bat", net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = vanilla("cow", net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    static {
        // A type that strikes in melee hits with its base attack damage (a player's fist 1), as the game's default attributes give it.
        java.util.Map<EntityType<?>, Double> attack = java.util.Map.of(PLAYER, 1.0, ZOMBIE, 3.0, HUSK, 3.0, DROWNED, 3.0, WOLF, 4.0, IRON_GOLEM, 15.0);
        // The game's default attributes hold a supplier for each living type; the plainest one does here.
        for (EntityType<?> type : java.util.List.of(ZOMBIE, HUSK, VILLAGER, WOLF, SPIDER, CAVE_SPIDER, BAT, GOAT, IRON_GOLEM, WITHER, COD, ARMOR_STAND, PLAYER,
                CHICKEN, SHEEP, SKELETON, STRAY, DROWNED, MOOSHROOM, PIG, CREEPER, COW)) {
            // Every listed type gets only the attribute defaults, max health included, plus the
            // attack damage above; the game sets its own values per type, such as an iron golem's
            // far higher health.
            net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder()
                    .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, attack.getOrDefault(type, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE.value().getDefaultValue())).build());
        }
        // NeoForge's c:bosses, as it ships it (of its types, the stand-in has the wither).
        WITHER.builtInRegistryHolder().bindTags(java.util.List.of(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES, net.minecraft.tags.EntityTypeTags.UNDEAD));
        // The game's #undead, of the types the stand-in has.
        for (EntityType<?> type : java.util.List.of(ZOMBIE, HUSK, SKELETON, STRAY, DROWNED)) type.builtInRegistryHolder().bindTags(java.util.List.of(net.minecraft.tags.EntityTypeTags.UNDEAD));
    }
    /** A vanilla type, in the entity type registry under minecraft:name as the game ships it. */
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityType.EntityFactory<T> factory, MobCategory category, float width, float height) {
        net.minecraft.resources.ResourceKey<EntityType<?>> key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace(name));
        EntityType<T> type = new EntityType<>(factory, category, width, height, key);
        ((net.minecraft.core.MappedRegistry<EntityType<?>>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE).register(key, type);
        return type;
    }
    /** A vanilla type whose class the stand-in lacks: it makes a mob of its category (a monster, an animal, else a plain mob). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Entity> EntityType<T> vanilla(String name, MobCategory category, float width, float height) {
        // Types the game backs with their own classes become generic mobs here: a monster, an
        // animal that takes no food and breeds nothing, or a plain pathfinding mob, so none of
        // them behaves as its vanilla type does.
        return vanilla(name, (type, level) -> (T) switch (category) {
            case MONSTER -> new net.minecraft.world.entity.monster.Monster((EntityType) type, level) { };
            case CREATURE -> new net.minecraft.world.entity.animal.Animal((EntityType) type, level) {
                @Override public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }
                @Override public AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, AgeableMob partner) { return null; }
            };
            default -> new PathfinderMob((EntityType) type, level) { };
        }, category, width, height);
    }
    /**
     * Built straight from the constructor, so unlike the game's lightning bolt it is not in the
     * entity type registry.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F,
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("lightning_bolt")));
    /**
     * Neither registered nor given default attributes here, though the game does both for the
     * skeleton horse.
     */
    public static final EntityType<net.minecraft.world.entity.animal.horse.SkeletonHorse> SKELETON_HORSE = new EntityType<>(net.minecraft.world.entity.animal.horse.SkeletonHorse::new, MobCategory.CREATURE, 1.4F, 1.6F,
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("skeleton_horse")));
}
