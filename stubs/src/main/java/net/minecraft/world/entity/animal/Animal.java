// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what this project calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
