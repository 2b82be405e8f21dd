// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

/**
 * No phantom count here, unlike NeoForge's getPhantomsToSpawn.
 */
public class PlayerSpawnPhantomsEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public enum Result { ALLOW, DEFAULT, DENY }
    private Result result = Result.DEFAULT;
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
    public PlayerSpawnPhantomsEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
