// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    /** Every living entity type registered so far. */
    @SuppressWarnings("unchecked")
    public java.util.List<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>> getTypes() {
        java.util.List<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>> out = new java.util.ArrayList<>();
        // Non-living types are included too, unlike NeoForge, which lists only types that have
        // default attributes.
        for (net.minecraft.world.entity.EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            out.add((net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>) type);
        }
        return out;
    }

    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, java.util.Set<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>>> added = new java.util.HashMap<>();
    public boolean has(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { return added.getOrDefault(type, java.util.Set.of()).contains(attribute); }
    public void add(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { added.computeIfAbsent(type, t -> new java.util.LinkedHashSet<>()).add(attribute); }
    /**
     * The value is ignored here; NeoForge uses it as the attribute's base value for that type.
     */
    public void add(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) { add(type, attribute); }
}
