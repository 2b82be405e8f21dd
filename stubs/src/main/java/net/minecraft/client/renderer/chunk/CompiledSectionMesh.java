// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.CompiledSectionMesh: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh implements SectionMesh {
    /** The shared marker of a section not compiled yet. */
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();
    /** The shared mesh of a section with nothing to draw. */
    public static final CompiledSectionMesh EMPTY = new CompiledSectionMesh();
}
