// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AttackEntityEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.entity.Entity target;
    public net.minecraft.world.entity.Entity getTarget() { return target; }
    /**
     * Leaves target null; NeoForge always sets it.
     */
    public AttackEntityEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }
    /** The event for {@code entity}'s attack on {@code target}. */
    public AttackEntityEvent(net.minecraft.world.entity.player.Player entity, net.minecraft.world.entity.Entity target) {
        super(entity);
        this.target = target;
    }

}
