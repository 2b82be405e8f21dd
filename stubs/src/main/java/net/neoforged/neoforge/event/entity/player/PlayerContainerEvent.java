// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerContainerEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerContainerEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public PlayerContainerEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
