// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public boolean wakeImmediately() { return false; }
    public PlayerWakeUpEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
