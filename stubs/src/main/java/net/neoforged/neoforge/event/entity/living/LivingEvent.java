// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class LivingEvent extends EntityEvent {
    private final LivingEntity livingEntity;

    public LivingEvent(LivingEntity entity) {
        super(entity);
        this.livingEntity = entity;
    }

    @Override
    public LivingEntity getEntity() {
        return livingEntity;
    }

    public static class LivingVisibilityEvent extends LivingEvent {
        private double visibilityModifier = 1.0;
        /**
         * Never set, so getLookingEntity always gives null here, unlike NeoForge.
         */
        private net.minecraft.world.entity.Entity lookingEntity;
        public net.minecraft.world.entity.Entity getLookingEntity() { return lookingEntity; }
        public double getVisibilityModifier() { return visibilityModifier; }
        public void modifyVisibility(double factor) { visibilityModifier *= factor; }
        public LivingVisibilityEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
