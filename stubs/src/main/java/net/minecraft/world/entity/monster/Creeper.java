// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: only what this project calls.
package net.minecraft.world.entity.monster;

public class Creeper extends Monster {
    public Creeper(net.minecraft.world.entity.EntityType<? extends Creeper> type, net.minecraft.world.level.Level level) { super(type, level); }
}
