// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class CanContinueSleepingEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public CanContinueSleepingEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
