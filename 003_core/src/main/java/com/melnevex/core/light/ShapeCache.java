package com.melnevex.core.light;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Cache of face-occlusion results from {@link Shapes#faceShapeOccludes}.
 *
 * <p>Full blocks and pairs of empty shapes are answered directly; only the remaining pairs are
 * cached.</p>
 */
final class ShapeCache {

    private record Pair(VoxelShape from, VoxelShape to) {
    }

    private static final ConcurrentHashMap<Pair, Boolean> PARTIAL = new ConcurrentHashMap<>();

    private ShapeCache() {
        // no instance
    }

    /** The {@link Shapes#faceShapeOccludes} answer for {@code (from, to)}, either of which may be {@code null}. */
    static boolean occludes(@Nullable VoxelShape from, @Nullable VoxelShape to) {
        VoxelShape block = Shapes.block();
        // Identity check against the shared full-cube instance; a full block occludes whatever is
        // on the other side.
        if (from == block || to == block) {
            return true;
        }

        VoxelShape a = from == null ? Shapes.empty() : from;
        VoxelShape b = to == null ? Shapes.empty() : to;
        // Null stands for empty, so two empty sides never occlude.
        if ((from == null || a.isEmpty()) && (to == null || b.isEmpty())) {
            return false;
        }

        Pair key = new Pair(a, b);
        // Pair equality relies on VoxelShape equality, which is identity unless overridden, so
        // equal but distinct shapes get separate entries.
        Boolean known = PARTIAL.get(key);
        if (known != null) {
            return known;
        }
        boolean occludes = Shapes.faceShapeOccludes(a, b);
        // Bounded so unusual shapes cannot grow the cache without limit.
        if (PARTIAL.size() < 65536) {
            PARTIAL.put(key, occludes);
        }
        return occludes;
    }
}
