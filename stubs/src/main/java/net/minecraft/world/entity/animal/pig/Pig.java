// Stand-in for Minecraft's net.minecraft.world.entity.animal.pig.Pig: only what this project calls.
package net.minecraft.world.entity.animal.pig;

public class Pig {
}
