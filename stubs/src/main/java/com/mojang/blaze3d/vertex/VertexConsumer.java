// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: only what this project calls.
package com.mojang.blaze3d.vertex;

/** Takes vertices and their attributes, one call per element. */
public interface VertexConsumer {
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(x, y, z); }
    default VertexConsumer setColor(int red, int green, int blue, int alpha) { return setColor(alpha << 24 | red << 16 | green << 8 | blue); }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    default VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setLight(int packedLight) {
        return this;
    }
}
