package com.melnevex.core.light;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

/**
 * Wrapping of horizontal chunk coordinates for a level.
 *
 * <p>There is no y: only x and z wrap.</p>
 */
public interface LightWrap {

    /** Canonical chunk x for {@code x}. */
    int chunkX(int x);

    /** {@link #chunkX} for z. */
    int chunkZ(int z);

    /** The wrap size along x. */
    int sizeX();

    /** The wrap size along z. */
    int sizeZ();

    /** Whether the chunk at {@code (x, z)} is already its own canonical position. */
    default boolean canonical(int x, int z) {
        // A chunk is canonical when wrapping leaves both coordinates unchanged.
        return chunkX(x) == x && chunkZ(z) == z;
    }

    /** Installs the resolver; {@code null} is rejected. */
    static void install(Resolver resolver) {
        // Replaces any earlier resolver; the volatile field makes it visible to later resolve
        // calls on any thread.
        Resolvers.resolver = Objects.requireNonNull(resolver);
    }

    /**
     * The wrap for {@code level}, or {@code null} if no resolver is installed or the resolver
     * returns none.
     */
    static @Nullable LightWrap resolve(ServerLevel level, ChunkGenerator generator) {
        Resolver resolver = Resolvers.resolver;
        // Reads the field once so a concurrent install cannot make the check and the call see
        // different resolvers.
        return resolver == null ? null : resolver.wrapFor(level, generator);
    }

    @FunctionalInterface
    interface Resolver {
        @Nullable LightWrap wrapFor(ServerLevel level, ChunkGenerator generator);
    }

    /** Holds the installed resolver. */
    final class Resolvers {
        private static volatile @Nullable Resolver resolver;

        private Resolvers() {
        }
    }
}
