// Stand-in for Minecraft's net.minecraft.world.entity.animal.cow.Cow: only what this project calls.
package net.minecraft.world.entity.animal.cow;

public class Cow {
}
