// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: only what this project calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
