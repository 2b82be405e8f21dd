// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor: only what this project calls.
package net.minecraft.client.gui.components;

public class PlayerFaceExtractor {
}
