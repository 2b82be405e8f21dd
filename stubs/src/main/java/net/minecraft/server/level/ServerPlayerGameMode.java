// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what this project calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    private net.minecraft.world.level.GameType type = net.minecraft.world.level.GameType.SURVIVAL;
    private ServerLevel level;
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public net.minecraft.world.level.GameType getGameModeForPlayer() { return type; }
    void setGameModeForPlayer(net.minecraft.world.level.GameType type) { this.type = type; }
    public void setLevel(ServerLevel level) { this.level = level; }
    /** The player breaks the block at {@code pos} in the mode's level, the player's own until one is set (dropping, unless creative); true when something was there. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        return (level != null ? level : player.level()).destroyBlock(pos, !player.isCreative(), player);
    }
}
