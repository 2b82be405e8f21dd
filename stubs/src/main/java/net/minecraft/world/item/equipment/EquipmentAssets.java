// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAssets: only what this project calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
}
