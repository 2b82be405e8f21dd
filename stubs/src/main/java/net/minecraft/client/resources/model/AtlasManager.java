// Stand-in for Minecraft's net.minecraft.client.resources.model.AtlasManager: only what this project calls.
package net.minecraft.client.resources.model;

public class AtlasManager {
}
