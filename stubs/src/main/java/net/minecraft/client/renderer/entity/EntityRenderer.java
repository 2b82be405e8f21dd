// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> {
    protected float shadowRadius;
    /**
     * Fresh here; the game takes the context's dispatcher.
     */
    protected final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /**
     * Empty; the game's submits name tags.
     */
    public void submit(S state, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector nodes, net.minecraft.client.renderer.state.level.CameraRenderState camera) { }
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(T entity, float partialTick) { return entity.getBoundingBox(); }
    protected EntityRenderer(EntityRendererProvider.Context context) { }
    public abstract S createRenderState();
    public final S createRenderState(T entity, float partialTick) { S state = createRenderState(); extractRenderState(entity, state, partialTick); return state; }
    /**
     * Leaves isInvisible unset, unlike the game.
     */
    public void extractRenderState(T entity, S state, float partialTick) { state.x = entity.getX(); state.y = entity.getY(); state.z = entity.getZ(); state.ageInTicks = entity.tickCount + partialTick; state.boundingBoxWidth = entity.getBbWidth(); state.boundingBoxHeight = entity.getBbHeight(); state.eyeHeight = entity.getEyeHeight(); }
}
