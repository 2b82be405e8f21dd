// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
