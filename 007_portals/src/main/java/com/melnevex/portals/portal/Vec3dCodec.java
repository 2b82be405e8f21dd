/*
 * Stores a Vec3d as a list of its three doubles in x, y, z order.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

final class Vec3dCodec {
    static final Codec<Vec3d> CODEC = Codec.DOUBLE.listOf().comapFlatMap(
            list -> {
                // Decoding fails on any other length instead of padding or truncating.
                if (list.size() != 3) {
                    return DataResult.error(() -> "expected exactly 3 components, got " + list.size());
                }
                return DataResult.success(new Vec3d(list.get(0), list.get(1), list.get(2)));
            },
            v -> List.of(v.x(), v.y(), v.z())
    );

    private Vec3dCodec() {
    }
}
