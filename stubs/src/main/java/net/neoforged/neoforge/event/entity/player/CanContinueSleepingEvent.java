// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class CanContinueSleepingEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    private Boolean continueSleeping;
    /** Decides whether the sleeper stays in bed, overriding the game's answer. */
    public void setContinueSleeping(boolean sleep) { this.continueSleeping = sleep; }
    /** The answer: a listener's if one set it, else the game's. */
    public boolean mayContinueSleeping() { return continueSleeping == null || continueSleeping; }
    /**
     * No game answer is stored here, so mayContinueSleeping gives true.
     */
    public CanContinueSleepingEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }
    /** The event for a sleeper the game would let sleep on ({@code mayContinue}) or wake. */
    public CanContinueSleepingEvent(net.minecraft.world.entity.LivingEntity entity, boolean mayContinue) {
        super(entity);
        this.continueSleeping = mayContinue;
    }

}
