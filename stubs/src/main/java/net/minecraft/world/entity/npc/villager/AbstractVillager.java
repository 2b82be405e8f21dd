// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: only what this project calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager {
}
