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
        public LivingVisibilityEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
