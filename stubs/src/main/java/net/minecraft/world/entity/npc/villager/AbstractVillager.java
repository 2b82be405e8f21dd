// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: only what this project calls.
package net.minecraft.world.entity.npc.villager;

public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
    protected AbstractVillager(net.minecraft.world.entity.EntityType<? extends AbstractVillager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
