// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: only what this project calls.
package net.minecraft.client.renderer;

/** Collects what a frame draws; the stand-in runs custom geometry straight into a discarding buffer. */
public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer buffer);
    }

    private int submitted;

    public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.rendertype.RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(pose.last(), new com.mojang.blaze3d.vertex.VertexConsumer() { });
        submitted++;
    }

    public void submitText(com.mojang.blaze3d.vertex.PoseStack pose, float x, float y, net.minecraft.util.FormattedCharSequence text,
            boolean dropShadow, net.minecraft.client.gui.Font.DisplayMode mode, int light, int color, int background, int outline) {
        submitted++;
    }
}
