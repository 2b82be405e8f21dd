// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only what this project calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> slots = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);
    public ArmorStand(net.minecraft.world.entity.EntityType<? extends ArmorStand> type, net.minecraft.world.level.Level level) { super(type, level); }
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { slots.put(slot, stack); }
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) { return slots.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }
}
