// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener: only what this project calls.
package net.minecraft.world.level.lighting;

public interface LayerLightEventListener {
}
