// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: only what this project calls.
package net.minecraft.server.packs.resources;

/**
 * Reads a held string, not a pack's stream.
 */
public class Resource {
    private final String text;

    public Resource(String text) { this.text = text; }

    public java.io.BufferedReader openAsReader() { return new java.io.BufferedReader(new java.io.StringReader(text)); }
    public java.io.InputStream open() { return new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
}
