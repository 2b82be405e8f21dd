// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only what this project calls.
package net.minecraft.client.renderer.texture;

public class TextureManager {
    private final java.util.Map<net.minecraft.resources.Identifier, AbstractTexture> textures = new java.util.HashMap<>();

    public AbstractTexture getTexture(net.minecraft.resources.Identifier id) { return textures.computeIfAbsent(id, k -> new AbstractTexture()); }
}
