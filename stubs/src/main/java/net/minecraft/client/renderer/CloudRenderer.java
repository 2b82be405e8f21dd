// Stand-in for Minecraft's net.minecraft.client.renderer.CloudRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class CloudRenderer {
    public boolean needsRebuild;
    /** The cloud texture; shared between renderers. */
    public Object texture;
}
