// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** One chunk's loading state and the players it is sent to. */
public class ChunkHolder {
    private final java.util.Set<String> changedLightSections = new java.util.HashSet<>();
    /** Notes a section whose light changed; true when it was not noted yet. */
    public boolean sectionLightChanged(net.minecraft.world.level.LightLayer layer, int sectionY) {
        return changedLightSections.add(layer + ":" + sectionY);
    }
    private final ChunkPos pos;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
