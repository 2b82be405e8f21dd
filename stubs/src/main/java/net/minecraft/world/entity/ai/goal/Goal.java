// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public enum Goal {
    ;
}
