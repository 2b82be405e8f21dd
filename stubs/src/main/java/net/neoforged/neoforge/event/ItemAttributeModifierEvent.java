// Stand-in for NeoForge's net.neoforged.neoforge.event.ItemAttributeModifierEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class ItemAttributeModifierEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.world.item.ItemStack stack;
    private final java.util.List<net.minecraft.world.entity.ai.attributes.AttributeModifier> modifiers = new java.util.ArrayList<>();

    public ItemAttributeModifierEvent(net.minecraft.world.item.ItemStack stack) {
        this.stack = stack;
    }

    public net.minecraft.world.item.ItemStack getItemStack() {
        return stack;
    }

    public boolean addModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier modifier, net.minecraft.world.entity.EquipmentSlotGroup slot) {
        added.add(new Added(attribute, modifier, slot));
        // Always true here, even for duplicates, unlike NeoForge, which returns false when that
        // attribute already has a modifier with that id.
        return modifiers.add(modifier);
    }

    /** A modifier added: its attribute, and the slot group the item gives it in. */
    public record Added(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier modifier, net.minecraft.world.entity.EquipmentSlotGroup slot) {}

    private final java.util.List<Added> added = new java.util.ArrayList<>();

    public java.util.List<Added> added() {
        return added;
    }
}
