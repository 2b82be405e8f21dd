// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, AttributeSupplier> SUPPLIERS = new java.util.HashMap<>();
    public static boolean hasSupplier(net.minecraft.world.entity.EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    public static AttributeSupplier getSupplier(net.minecraft.world.entity.EntityType<?> type) { return SUPPLIERS.get(type); }
    public static void put(net.minecraft.world.entity.EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
