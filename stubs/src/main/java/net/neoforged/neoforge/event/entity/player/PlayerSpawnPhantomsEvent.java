// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerSpawnPhantomsEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public PlayerSpawnPhantomsEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
