// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: only what this project calls.
package net.minecraft.world.level.levelgen;

/** The dimensions a new world is made with; the stand-in keeps the overworld's generator. */
public record WorldDimensions(net.minecraft.world.level.chunk.ChunkGenerator overworld) {
    public WorldDimensions replaceOverworldGenerator(net.minecraft.core.RegistryAccess.Frozen registries, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
