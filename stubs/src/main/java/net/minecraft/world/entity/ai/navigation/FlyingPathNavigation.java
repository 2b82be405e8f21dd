// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
