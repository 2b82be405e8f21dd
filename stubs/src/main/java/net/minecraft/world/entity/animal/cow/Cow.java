// Stand-in for Minecraft's net.minecraft.world.entity.animal.cow.Cow: only what this project calls.
package net.minecraft.world.entity.animal.cow;

public class Cow extends net.minecraft.world.entity.animal.Animal {
    public Cow() { }

    public Cow(net.minecraft.world.entity.EntityType<? extends Cow> type, net.minecraft.world.level.Level level) { super(type, level); }
    @Override public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }
    /**
     * No calf is made here, while Minecraft's Cow creates a new cow.
     */
    @Override public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) { return null; }
}
