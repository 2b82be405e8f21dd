// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
