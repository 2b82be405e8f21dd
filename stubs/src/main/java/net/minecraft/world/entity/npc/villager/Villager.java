// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: only what this project calls.
package net.minecraft.world.entity.npc.villager;

public class Villager {
}
