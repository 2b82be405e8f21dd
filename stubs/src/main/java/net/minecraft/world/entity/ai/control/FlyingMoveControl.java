// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.FlyingMoveControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl extends MoveControl {
    public FlyingMoveControl(net.minecraft.world.entity.Mob mob, int maxTurn, boolean hoversInPlace) {
        // Turn limit and hovering are ignored here.
        super(mob);
    }
}
