// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Whether the entity type sends position updates on a fixed interval; the stand-in's types all do, every 3 ticks. */
    public boolean hasUpdateInterval() {
        return true;
    }

    public int updateInterval() {
        // Fixed at 3 for every type; the game returns the interval its builder set.
        return 3;
    }

    public boolean trackDeltas() {
        return true;
    }
    /**
     * Always scalable, with eye height at 0.85 of height whatever the builder's eyeHeight was; the
     * game returns the dimensions its builder set.
     */
    public EntityDimensions getDimensions() { return EntityDimensions.scalable(width, height); }
    public net.minecraft.network.chat.Component getDescription() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }
    /**
     * The spawn reason is ignored here.
     */
    public T create(Level level, EntitySpawnReason reason) { return create(level); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder() { return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this) instanceof net.minecraft.core.Holder.Reference<EntityType<?>> ref ? ref : new net.minecraft.core.Holder.Reference<>(key, this); }
    public boolean fireImmune() { return fireImmune; }
    public String getDescriptionId() { return key == null ? "entity.unregistered" : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getDefaultLootTable() { return key == null ? java.util.Optional.empty() : java.util.Optional.of(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, key.identifier().withPrefix("entities/"))); }
    public static java.util.Optional<Entity> create(EntityType<?> type, net.minecraft.world.level.storage.ValueInput input, Level level, EntitySpawnReason reason) { Entity made = type.create(level, reason); if (made != null) made.load(input); return java.util.Optional.ofNullable(made); }
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final ResourceKey<EntityType<?>> key;
    private final boolean fireImmune;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, ResourceKey<EntityType<?>> key) {
        this(factory, category, width, height, key, false);
    }

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, ResourceKey<EntityType<?>> key, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.key = key;
        this.fireImmune = fireImmune;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        public Builder<T> eyeHeight(float eyeHeight) { return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        public Builder<T> notInPeaceful() { return this; }
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The tick count is ignored, unlike the game's builder, which stores it for the type.
         */
        public Builder<T> updateInterval(int ticks) { return this; }
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, width, height, key, fireImmune);
        }
    }
}
