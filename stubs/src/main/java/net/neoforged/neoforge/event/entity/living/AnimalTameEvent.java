// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.AnimalTameEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    private net.minecraft.world.entity.player.Player tamer;
    public net.minecraft.world.entity.LivingEntity getAnimal() { return getEntity(); }
    public net.minecraft.world.entity.player.Player getTamer() { return tamer; }
    /**
     * Always false, unlike NeoForge's cancellable event.
     */
    public boolean isCanceled() { return false; }
    public AnimalTameEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
