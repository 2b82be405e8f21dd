// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable: only what this project calls.
package net.minecraft.world.item.equipment;

public class Equippable {
}
