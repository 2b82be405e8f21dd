// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter: only what this project calls.
package net.minecraft.client.renderer.block;

/** A block source for meshing, with its light. */
public interface BlockAndTintGetter extends net.minecraft.world.level.BlockGetter {
    net.minecraft.world.level.lighting.LevelLightEngine getLightEngine();

    default int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }
}
