// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: only what this project calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> {
    S createRenderState();

    /**
     * Fills only blockPos here; Minecraft's also fills light and other base state.
     */
    default void extractRenderState(T blockEntity, S state, float partialTick, net.minecraft.world.phys.Vec3 camera, net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumbling) { state.blockPos = blockEntity.getBlockPos(); }

    void submit(S state, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector nodes, net.minecraft.client.renderer.state.level.CameraRenderState camera);

    default boolean shouldRender(T blockEntity, net.minecraft.world.phys.Vec3 camera) { return true; }

    default net.minecraft.world.phys.AABB getRenderBoundingBox(T blockEntity) { return new net.minecraft.world.phys.AABB(blockEntity.getBlockPos()); }
}
