// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    private final java.util.Map<net.minecraft.core.Holder<Attribute>, Double> values;
    private AttributeSupplier(java.util.Map<net.minecraft.core.Holder<Attribute>, Double> values) { this.values = java.util.Map.copyOf(values); }
    public static Builder builder() { return new Builder(); }
    public boolean hasAttribute(net.minecraft.core.Holder<Attribute> attribute) { return values.containsKey(attribute); }
    /**
     * Falls back to the attribute's default; the game throws when the supplier lacks the
     * attribute.
     */
    public double getBaseValue(net.minecraft.core.Holder<Attribute> attribute) { Double v = values.get(attribute); return v != null ? v : attribute.value().getDefaultValue(); }
    public static class Builder { private final java.util.Map<net.minecraft.core.Holder<Attribute>, Double> values = new java.util.LinkedHashMap<>(); public Builder add(net.minecraft.core.Holder<Attribute> attribute) { values.put(attribute, attribute.value().getDefaultValue()); return this; } public Builder add(net.minecraft.core.Holder<Attribute> attribute, double value) { values.put(attribute, value); return this; } public AttributeSupplier build() { return new AttributeSupplier(values); } }
}
