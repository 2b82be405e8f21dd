// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.AnimalTameEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public AnimalTameEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
