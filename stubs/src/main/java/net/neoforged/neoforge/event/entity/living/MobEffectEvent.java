// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobEffectEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public static class Applicable extends MobEffectEvent { public enum Result { APPLY, DEFAULT, DO_NOT_APPLY } private final net.minecraft.world.effect.MobEffectInstance instance; private Result result = Result.DEFAULT; public Applicable(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance instance) { super(entity); this.instance = instance; } public Applicable(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity effectSource) { this(entity, instance); this.effectSource = effectSource; } private net.minecraft.world.entity.Entity effectSource; public net.minecraft.world.entity.Entity getEffectSource() { return effectSource; } public net.minecraft.world.effect.MobEffectInstance getEffectInstance() { return instance; } public void setResult(Result result) { this.result = result; } public Result getResult() { return result; } public boolean getApplicationResult() { return result == Result.APPLY || (result == Result.DEFAULT && getEntity().canBeAffected(instance)); } }
    /** An effect was added to an entity, or an existing one was raised. */
    public static class Added extends MobEffectEvent {
        /**
         * Kept but unreadable here; NeoForge's Added exposes it as getOldEffectInstance.
         */
        private final net.minecraft.world.effect.MobEffectInstance old;
        private final net.minecraft.world.effect.MobEffectInstance instance;
        private final net.minecraft.world.entity.Entity source;

        public Added(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance old,
                net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
            super(entity);
            this.old = old;
            this.instance = instance;
            this.source = source;
        }

        public net.minecraft.world.effect.MobEffectInstance getEffectInstance() { return instance; }
        public net.minecraft.world.entity.Entity getEffectSource() { return source; }
    }

    /** An effect is being removed before its time; cancelling keeps it. */
    public static class Remove extends MobEffectEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect;
        private final net.minecraft.world.effect.MobEffectInstance instance;

        public Remove(net.minecraft.world.entity.LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect,
                net.minecraft.world.effect.MobEffectInstance instance) {
            super(entity);
            this.effect = effect;
            this.instance = instance;
        }

        public net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> getEffect() { return effect; }
        public net.minecraft.world.effect.MobEffectInstance getEffectInstance() { return instance; }
    }

    /** An effect ran out. */
    public static class Expired extends MobEffectEvent {
        private final net.minecraft.world.effect.MobEffectInstance instance;

        public Expired(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance instance) {
            super(entity);
            this.instance = instance;
        }

        public net.minecraft.world.effect.MobEffectInstance getEffectInstance() { return instance; }
    }
    public MobEffectEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
