// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.damagesource.DamageSource source;
    public LivingDeathEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source) { this(entity); this.source = source; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
    public LivingDeathEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
