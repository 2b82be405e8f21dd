// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
