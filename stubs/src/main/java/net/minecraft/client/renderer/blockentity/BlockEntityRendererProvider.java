// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: only what this project calls.
package net.minecraft.client.renderer.blockentity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What block entity renderers are made with. */
    class Context {
        private final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();

        public net.minecraft.client.gui.Font font() { return font; }
    }
}
