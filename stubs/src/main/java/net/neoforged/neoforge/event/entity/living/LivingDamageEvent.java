// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDamageEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public static class Post extends LivingDamageEvent { private final net.minecraft.world.damagesource.DamageSource source; private final float healthDamage; public Post(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float healthDamage) { super(entity); this.source = source; this.healthDamage = healthDamage; } public net.minecraft.world.damagesource.DamageSource getSource() { return source; } public float getHealthDamage() { return healthDamage; } public float getInflictedDamage() { return healthDamage; } }
    public LivingDamageEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
