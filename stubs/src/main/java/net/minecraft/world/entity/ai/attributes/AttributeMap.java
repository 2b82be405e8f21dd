// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
    private final java.util.Map<net.minecraft.core.Holder<Attribute>, AttributeInstance> instances = new java.util.LinkedHashMap<>();
    private final AttributeSupplier supplier;
    public AttributeMap() { this(null); }
    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }
    /**
     * Makes an instance for any attribute; the game gives null for ones the supplier lacks.
     */
    public AttributeInstance getInstance(net.minecraft.core.Holder<Attribute> attribute) { return instances.computeIfAbsent(attribute, a -> { AttributeInstance i = new AttributeInstance(a); if (supplier != null && supplier.hasAttribute(a)) i.setBaseValue(supplier.getBaseValue(a)); return i; }); }
    public double getValue(net.minecraft.core.Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public java.util.Collection<AttributeInstance> getSyncableAttributes() { return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList(); }
}
