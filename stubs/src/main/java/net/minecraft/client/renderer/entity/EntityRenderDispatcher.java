// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    public net.minecraft.client.Camera camera;
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?, ?>> renderers = new java.util.HashMap<>();
    public void register(net.minecraft.world.entity.EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }
    @SuppressWarnings("unchecked") public <T extends net.minecraft.world.entity.Entity> EntityRenderer<? super T, ?> getRenderer(T entity) { return (EntityRenderer<? super T, ?>) renderers.get(entity.getType()); }
}
