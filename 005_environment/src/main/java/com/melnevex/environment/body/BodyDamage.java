package com.melnevex.environment.body;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The {@linkplain DamageType damage types} for environmental injuries, and a helper to deal them.
 */
public final class BodyDamage {

    private BodyDamage() {
        /* Static only. */
    }

    public static final ResourceKey<DamageType> HYPOXIA = key("hypoxia");

    public static final ResourceKey<DamageType> HYPOTHERMIA = key("hypothermia");
    public static final ResourceKey<DamageType> FROSTBITE = key("frostbite");
    public static final ResourceKey<DamageType> HEAT_STROKE = key("heat_stroke");
    public static final ResourceKey<DamageType> DECOMPRESSION = key("decompression_sickness");
    public static final ResourceKey<DamageType> OXYGEN_TOXICITY = key("oxygen_toxicity");

    public static final ResourceKey<DamageType> PRESSURE = key("pressure");

    /**
     * Deals environment damage of the given type on the server.
     *
     * <p>Returns {@code false} when nothing was dealt or {@link LivingEntity#hurtServer} refused the hit.
     *
     * @param floor when positive, the health a single hit may not take the entity below
     */
    public static boolean hurt(LivingEntity entity, ResourceKey<DamageType> type, float amount, float floor) {
        // Damage is dealt only on the server, for a positive amount, to a living entity.
        if (!(entity.level() instanceof ServerLevel level) || amount <= 0 || !entity.isAlive()) {
            return false;
        }
        // With a floor, the hit is trimmed so health lands at the floor at lowest; an entity
        // already at or below the floor takes nothing.
        final float dealt = floor > 0 ? Math.min(amount, entity.getHealth() - floor) : amount;

        if (dealt <= 0) {
            return false;
        }

        return entity.hurtServer(level, entity.damageSources().source(type), dealt);
    }

    private static ResourceKey<DamageType> key(String path) {
        // All types live in the melnevex_environment namespace, so each needs a matching damage
        // type registered under that path.
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("melnevex_environment", path));
    }
}
