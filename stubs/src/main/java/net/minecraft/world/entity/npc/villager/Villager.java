// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: only what this project calls.
package net.minecraft.world.entity.npc.villager;

public class Villager extends AbstractVillager {
    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) { super(type, level); }
    /**
     * Null here, while Minecraft's Villager makes a baby villager.
     */
    @Override public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) { return null; }
}
