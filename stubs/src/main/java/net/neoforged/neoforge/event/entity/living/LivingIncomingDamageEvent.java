// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.damagesource.DamageSource source;
    private float amount;
    public LivingIncomingDamageEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float amount) { this(entity); this.source = source; this.amount = amount; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    /**
     * Source stays null here; NeoForge always supplies one.
     */
    public LivingIncomingDamageEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
