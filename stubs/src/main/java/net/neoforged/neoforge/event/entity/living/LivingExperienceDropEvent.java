// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingExperienceDropEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    public LivingExperienceDropEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
