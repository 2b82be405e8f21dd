// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what this project calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
