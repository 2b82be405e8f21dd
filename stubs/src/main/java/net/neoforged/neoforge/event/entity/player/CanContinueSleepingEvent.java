// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class CanContinueSleepingEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    private Boolean continueSleeping;
    /** Decides whether the sleeper stays in bed, overriding the game's answer. */
    public void setContinueSleeping(boolean sleep) { this.continueSleeping = sleep; }
    public boolean mayContinueSleeping() { return true; }
    public CanContinueSleepingEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
