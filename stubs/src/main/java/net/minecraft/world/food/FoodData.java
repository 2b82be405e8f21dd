// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only what this project calls.
package net.minecraft.world.food;

public class FoodData {
}
