// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JukeboxBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity extends BlockEntity {
    private final net.minecraft.world.item.JukeboxSongPlayer songPlayer = new net.minecraft.world.item.JukeboxSongPlayer();

    public JukeboxBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Passes no type, so getType() gives null, unlike Minecraft's jukebox.
        super(null, pos, state);
    }

    public net.minecraft.world.item.JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }
}
