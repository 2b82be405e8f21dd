// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.entity.LivingEntity newTarget;

    /** The target the entity is about to take, {@code null} when it is dropping its target. */
    public net.minecraft.world.entity.LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(net.minecraft.world.entity.LivingEntity target) {
        this.newTarget = target;
    }
    public LivingChangeTargetEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }
    /** Posted as {@code entity} is about to take {@code newTarget} (null to drop its target). */
    public LivingChangeTargetEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }

}
