// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what this project calls.
package net.minecraft.world.entity.animal;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
    protected Animal() { }
    protected Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) { super(type, level); }
    public abstract boolean isFood(net.minecraft.world.item.ItemStack stack);
}
