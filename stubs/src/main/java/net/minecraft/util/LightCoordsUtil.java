// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: only what this project calls.
package net.minecraft.util;

public class LightCoordsUtil {
    /** The packed coordinates with the block light replaced. */
    public static int withBlock(int packed, int block) { return packed & ~(0xF << 4) | (block & 0xF) << 4; }
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return packed >>> 4 & 0xF; }

    public static int sky(int packed) { return packed >>> 20 & 0xF; }

    public static int getLightCoords(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return pack(level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos), level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
    }
}
