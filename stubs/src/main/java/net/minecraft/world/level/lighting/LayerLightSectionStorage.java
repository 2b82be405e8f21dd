// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public class LayerLightSectionStorage {
}
