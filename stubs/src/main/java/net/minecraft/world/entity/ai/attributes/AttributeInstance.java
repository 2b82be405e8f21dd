// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final net.minecraft.core.Holder<Attribute> attribute;
    private double baseValue;
    private final java.util.Map<net.minecraft.resources.Identifier, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    public AttributeInstance(net.minecraft.core.Holder<Attribute> attribute) { this.attribute = attribute; this.baseValue = attribute.value().getDefaultValue(); }
    public net.minecraft.core.Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }
    public java.util.Collection<AttributeModifier> getModifiers() { return java.util.List.copyOf(modifiers.values()); }
    public AttributeModifier getModifier(net.minecraft.resources.Identifier id) { return modifiers.get(id); }
    public void addOrReplacePermanentModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
    /**
     * Stored like permanent ones; the game keeps transient modifiers apart so they are not saved.
     */
    public void addOrUpdateTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
    public boolean removeModifier(net.minecraft.resources.Identifier id) { return modifiers.remove(id) != null; }
    public double getValue() { double base = baseValue; for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount(); double value = base; for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount(); for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount(); return attribute.value().sanitizeValue(value); }
}
