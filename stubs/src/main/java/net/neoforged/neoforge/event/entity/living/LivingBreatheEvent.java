// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingBreatheEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingBreatheEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    private boolean canBreathe;
    private int consumeAirAmount;
    private int refillAirAmount;

    public LivingBreatheEvent(net.minecraft.world.entity.LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        super(entity);
        this.canBreathe = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
    }

    public boolean canBreathe() { return canBreathe; }

    public void setCanBreathe(boolean canBreathe) { this.canBreathe = canBreathe; }

    /** Air used up this tick when the entity cannot breathe. */
    public int getConsumeAirAmount() { return consumeAirAmount; }

    /** Air regained this tick when it can. */
    public int getRefillAirAmount() { return refillAirAmount; }

    public LivingBreatheEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
