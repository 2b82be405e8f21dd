// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: only what this project calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Lacks the game's OFFHAND and BODY slots.
     */
    MAINHAND, FEET, LEGS, CHEST, HEAD
}
