// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
