// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.BindGroupLayout: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class BindGroupLayout {
    /** One uniform of a layout: its name, kind and (for texel buffers) format. */
    public record UniformDescription(String name, UniformType type, com.mojang.renderpearl.api.@org.jspecify.annotations.Nullable GpuFormat format) {
    }

    private final java.util.List<UniformDescription> uniforms;

    private BindGroupLayout(java.util.List<UniformDescription> uniforms) {
        this.uniforms = java.util.List.copyOf(uniforms);
    }

    public java.util.List<UniformDescription> uniforms() { return uniforms; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final java.util.List<UniformDescription> uniforms = new java.util.ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type, null));
            return this;
        }

        public Builder withUniform(String name, UniformType type, com.mojang.renderpearl.api.GpuFormat format) {
            uniforms.add(new UniformDescription(name, type, format));
            return this;
        }

        public BindGroupLayout build() { return new BindGroupLayout(uniforms); }
    }
}
