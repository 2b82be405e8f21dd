// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingConversionEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingConversionEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public static class Post extends LivingConversionEvent { private final net.minecraft.world.entity.LivingEntity outcome; public Post(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity outcome) { super(entity); this.outcome = outcome; } public net.minecraft.world.entity.LivingEntity getOutcome() { return outcome; } }
    /** An entity is about to convert into another; cancelling keeps it as it is. */
    public static class Pre extends LivingConversionEvent implements net.neoforged.bus.api.ICancellableEvent {
        /**
         * Stored but never readable here; NeoForge's Pre exposes it through getOutcome.
         */
        private final net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> outcome;

        public Pre(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> outcome) {
            super(entity);
            this.outcome = outcome;
        }
    }
    public LivingConversionEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
