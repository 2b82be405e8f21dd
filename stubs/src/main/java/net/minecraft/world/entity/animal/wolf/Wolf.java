// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf: only what this project calls.
package net.minecraft.world.entity.animal.wolf;

public class Wolf extends net.minecraft.world.entity.TamableAnimal {
    public Wolf(net.minecraft.world.entity.EntityType<? extends Wolf> type, net.minecraft.world.level.Level level) { super(type, level); }
    /**
     * This is always false, while Minecraft's Wolf accepts meat.
     */
    @Override public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }
    @Override public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) { return null; }
}
