// Stand-in for Minecraft's com.mojang.renderpearl.api.vertex.VertexFormat: only what this project calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
    /** One named attribute of a vertex and its format. */
    public record Attribute(String name, com.mojang.renderpearl.api.GpuFormat format) { }
    private final int binding;
    private final java.util.List<Attribute> attributes;
    private VertexFormat(int binding, java.util.List<Attribute> attributes) { this.binding = binding; this.attributes = java.util.List.copyOf(attributes); }
    public static Builder builder(int binding) { return new Builder(binding); }
    public static final class Builder {
        private final int binding;
        private final java.util.List<Attribute> attributes = new java.util.ArrayList<>();
        private Builder(int binding) { this.binding = binding; }
        public Builder addAttribute(String name, com.mojang.renderpearl.api.GpuFormat format) { attributes.add(new Attribute(name, format)); return this; }
        public VertexFormat build() { return new VertexFormat(binding, attributes); }
    }
}
