// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T, U> {
}
