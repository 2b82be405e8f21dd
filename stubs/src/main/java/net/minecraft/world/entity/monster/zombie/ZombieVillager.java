// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: only what this project calls.
package net.minecraft.world.entity.monster.zombie;

public class ZombieVillager extends Zombie {
    public ZombieVillager(net.minecraft.world.entity.EntityType<? extends ZombieVillager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
