// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
    /** A builder for a new pipeline. */
    public static Builder builder() { return new Builder(new RenderPipeline()); }
    private net.minecraft.resources.Identifier location = net.minecraft.resources.Identifier.withDefaultNamespace("pipeline/unnamed");
    private java.util.Map<ShaderType, net.minecraft.resources.Identifier> shaders = java.util.Map.of();
    private PolygonMode polygonMode = PolygonMode.FILL;
    private java.util.List<BindGroupLayout> bindGroupLayouts = java.util.List.of();

    public RenderPipeline() {
    }

    public RenderPipeline(net.minecraft.resources.Identifier location, java.util.Map<ShaderType, net.minecraft.resources.Identifier> shaders,
            PolygonMode polygonMode, java.util.List<BindGroupLayout> bindGroupLayouts, java.util.Set<String> shaderDefines) {
        this.location = location;
        this.shaders = java.util.Map.copyOf(shaders);
        this.polygonMode = polygonMode;
        this.bindGroupLayouts = java.util.List.copyOf(bindGroupLayouts);
    }

    public net.minecraft.resources.Identifier getLocation() { return location; }
    public java.util.Map<ShaderType, net.minecraft.resources.Identifier> getShaders() { return shaders; }
    public PolygonMode getPolygonMode() { return polygonMode; }
    public java.util.List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }

    /** A builder starting from this pipeline's settings. */
    public Builder toBuilder() { return new Builder(this); }

    public static final class Builder {
        private net.minecraft.resources.Identifier location;
        private final java.util.Map<ShaderType, net.minecraft.resources.Identifier> shaders;
        private PolygonMode polygonMode;
        private final java.util.List<BindGroupLayout> bindGroupLayouts;

        private Builder(RenderPipeline from) {
            this.location = from.location;
            this.shaders = new java.util.EnumMap<>(ShaderType.class);
            this.shaders.putAll(from.shaders);
            this.polygonMode = from.polygonMode;
            this.bindGroupLayouts = new java.util.ArrayList<>(from.bindGroupLayouts);
        }

        public Builder withLocation(net.minecraft.resources.Identifier location) { this.location = location; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { this.bindGroupLayouts.add(layout); return this; }
        /**
         * Ignores the define here, and build() passes an empty set that the constructor also
         * drops, unlike the real builder, which carries defines into the pipeline.
         */
        public Builder withShaderDefine(String define) { return this; }

        public Builder withVertexShader(net.minecraft.resources.Identifier shader) { this.shaders.put(ShaderType.VERTEX, shader); return this; }
        public Builder withFragmentShader(net.minecraft.resources.Identifier shader) { this.shaders.put(ShaderType.FRAGMENT, shader); return this; }
        public Builder withVertexBinding(int slot, com.mojang.renderpearl.api.vertex.VertexFormat format) { return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return this; }
        public Builder withDepthStencilState(java.util.Optional<DepthStencilState> state) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public RenderPipeline build() {
            return new RenderPipeline(location, shaders, polygonMode, bindGroupLayouts, java.util.Set.of());
        }
    }
}
