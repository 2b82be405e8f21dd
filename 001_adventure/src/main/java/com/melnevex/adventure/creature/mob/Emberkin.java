package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * A servant called up out of the fold in fire. It cannot burn, sets alight whatever it strikes,
 * and is hurt by water. It does not crumble at dawn.
 */
public class Emberkin extends SummonedCreature {

    /** Seconds a struck target burns. */
    public static final int BURN_SECONDS = 4;

    public Emberkin(EntityType<? extends Emberkin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(16.0, 0.28, 4.0);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }

    @Override
    public boolean isSensitiveToWater() {
        // Water sensitivity makes it take damage while in water or rain.
        return true;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Ignition happens only when the hit lands, so missed attacks set nothing alight.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // Four seconds is 80 ticks of burning.
            target.igniteForSeconds(BURN_SECONDS);
        }
        return hit;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Embers drift off it now and then.
        if (level().isClientSide() && random.nextInt(4) == 0) {
            level().addParticle(ParticleTypes.SMALL_FLAME, getRandomX(0.5), getRandomY(), getRandomZ(0.5), 0.0, 0.02, 0.0);
        }
    }

    @Override
    protected ParticleOptions leaveParticles() {
        return ParticleTypes.FLAME;
    }
}
