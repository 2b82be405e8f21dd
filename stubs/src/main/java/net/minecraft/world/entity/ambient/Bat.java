// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: only what this project calls.
package net.minecraft.world.entity.ambient;

public class Bat extends net.minecraft.world.entity.Mob {
    public Bat(net.minecraft.world.entity.EntityType<? extends Bat> type, net.minecraft.world.level.Level level) { super(type, level); }
}
