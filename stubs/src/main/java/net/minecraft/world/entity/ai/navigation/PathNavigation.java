// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
