// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: only what this project calls.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with: the model layers, baked on demand. */
    class Context {
        private final net.minecraft.client.renderer.block.BlockModelResolver blockModels = new net.minecraft.client.renderer.block.BlockModelResolver();
        public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() { return blockModels; }
        private final java.util.Map<net.minecraft.client.model.geom.ModelLayerLocation, net.minecraft.client.model.geom.builders.LayerDefinition> layers;

        public Context(java.util.Map<net.minecraft.client.model.geom.ModelLayerLocation, net.minecraft.client.model.geom.builders.LayerDefinition> layers) {
            this.layers = layers;
        }

        /** The baked root of a registered layer; an empty part for one that was never registered. */
        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            net.minecraft.client.model.geom.builders.LayerDefinition definition = layers.get(layer);
            // Minecraft throws for an unregistered layer instead of giving an empty part.
            return definition != null ? definition.bakeRoot() : new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of());
        }
    }
}
