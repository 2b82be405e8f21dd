// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public class LightEngine {
    /** The face of {@code state} on side {@code face} that blocks light: the whole face for an occluding block, nothing otherwise. */
    public static net.minecraft.world.phys.shapes.VoxelShape getOcclusionShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction face) {
        return state.getFaceOcclusionShape(face);
    }
    /**
     * A queued light step packed in a long: the level in bits 0-3, one bit per direction to go in
     * bits 4-9 (down, up, north, south, west, east), 0x400 when coming from an empty shape, 0x800
     * when the level is the block's own emission.
     */
    public static final class QueueEntry {
        private QueueEntry() {
        }

        public static long increaseLightFromEmission(int level, boolean fromEmptyShape) {
            return (level & 0xFL) | 0x3F0L | (fromEmptyShape ? 0x400L : 0L) | 0x800L;
        }

        /** Sky at full level going down and into the given sides; never up. */
        public static long increaseSkySourceInDirections(boolean down, boolean north, boolean south, boolean west, boolean east) {
            return 15L | (down ? 0x10L : 0L) | (north ? 0x40L : 0L) | (south ? 0x80L : 0L)
                | (west ? 0x100L : 0L) | (east ? 0x200L : 0L);
        }
    }
}
