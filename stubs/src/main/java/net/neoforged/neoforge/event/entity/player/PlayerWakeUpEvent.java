// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    private boolean wakeImmediately;
    public boolean wakeImmediately() { return wakeImmediately; }
    /** Posted as a player gets up: at once (woken) or after the sleep. */
    public PlayerWakeUpEvent(net.minecraft.world.entity.player.Player entity, boolean wakeImmediately, boolean updateLevel) {
        // updateLevel is ignored here; NeoForge keeps and returns it.
        super(entity);
        this.wakeImmediately = wakeImmediately;
    }
    public PlayerWakeUpEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
