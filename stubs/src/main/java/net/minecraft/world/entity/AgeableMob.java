// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: only what this project calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
    private int age;
    protected AgeableMob() { }
    protected AgeableMob(EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) { super(type, level); }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    public abstract AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, AgeableMob partner);
}
