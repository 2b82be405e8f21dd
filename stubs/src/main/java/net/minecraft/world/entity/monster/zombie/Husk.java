// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Husk: only what this project calls.
package net.minecraft.world.entity.monster.zombie;

public class Husk extends Zombie {
    public Husk(net.minecraft.world.entity.EntityType<? extends Husk> type, net.minecraft.world.level.Level level) { super(type, level); }
}
