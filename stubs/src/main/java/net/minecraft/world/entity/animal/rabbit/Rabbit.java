// Stand-in for Minecraft's net.minecraft.world.entity.animal.rabbit.Rabbit: only what this project calls.
package net.minecraft.world.entity.animal.rabbit;

public class Rabbit {
}
