// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private net.minecraft.world.entity.Entity crosshairPickEntity;
    /** Readies the dispatcher for a frame seen from {@code camera}. */
    public void prepare(net.minecraft.client.Camera camera, net.minecraft.world.entity.Entity crosshairPickEntity) { this.camera = camera; this.crosshairPickEntity = crosshairPickEntity; }
    /** The entity's render state this frame: where it is, its size and age. */
    public net.minecraft.client.renderer.entity.state.EntityRenderState extractEntity(net.minecraft.world.entity.Entity entity, float partialTick) {
        net.minecraft.client.renderer.entity.state.EntityRenderState state = new net.minecraft.client.renderer.entity.state.EntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        return state;
    }
    public net.minecraft.client.Camera camera;
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?, ?>> renderers = new java.util.HashMap<>();
    /**
     * The map is never filled here, so every entity gets null; Minecraft has a renderer for each
     * type.
     */
    @SuppressWarnings("unchecked") public <T extends net.minecraft.world.entity.Entity> EntityRenderer<? super T, ?> getRenderer(T entity) { return (EntityRenderer<? super T, ?>) renderers.get(entity.getType()); }
}
