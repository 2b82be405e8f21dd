// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only what this project calls.
package net.minecraft.client.renderer.texture;

public class TextureManager {
    private final java.util.Map<net.minecraft.resources.Identifier, AbstractTexture> textures = new java.util.HashMap<>();

    public AbstractTexture getTexture(net.minecraft.resources.Identifier id) { return textures.computeIfAbsent(id, k -> new AbstractTexture()); }

    /** Keeps {@code texture} under {@code id}, closing the one it replaces. */
    public void register(net.minecraft.resources.Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Drops and closes the texture under {@code id}. */
    public void release(net.minecraft.resources.Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
