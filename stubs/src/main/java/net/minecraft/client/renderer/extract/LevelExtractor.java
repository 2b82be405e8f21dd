// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor: only what this project calls.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
    public void allChanged() {
    }
}
