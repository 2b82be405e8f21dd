// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie: only what this project calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
