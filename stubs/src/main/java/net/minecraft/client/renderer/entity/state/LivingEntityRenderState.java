// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float ageScale = 1.0F;
    public boolean isBaby;
    public boolean isCrouching;
    public boolean hasRedOverlay;
}
