// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraEntityRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean isLiving;
    public boolean isDeadOrDying;
    public boolean isPlayer;
    public boolean preventFlinch;
    public float hurtTime;
    public float deathTime;
    public float hurtDuration = 10.0F;
    public float hurtDir;
    public float bob;
    public float backwardsInterpolatedWalkDistance;
}
