package com.melnevex.core.light;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.extensions.IBlockExtension;

/**
 * Cached per-state lighting facts packed into a single {@code int}: opacity,
 * empty shape, full and empty faces, emission, dampening, a positional marker
 * (emission must be asked with a position) and a "may emit" marker.
 */
public interface LightStateProps {

    int OPACITY = 0xF;
    int EMPTY_SHAPE = 1 << 4;
    int EMISSION_SHIFT = 5;
    /** Emission must be asked with the position. */
    int POSITIONAL = 1 << 9;
    int FACE_FULL_SHIFT = 10;  // bits 10-15, one per Direction
    int FACE_EMPTY_SHIFT = 16; // bits 16-21, one per Direction
    int DAMPENING_SHIFT = 22;
    /** Dynamic emission, or non-zero emission without a position. */
    int MAY_EMIT = 1 << 26;
    /** Set on every computed value. */
    int COMPUTED = 1 << 30;

    int melnevex$lightProps();

    static int of(BlockState state) {
        // Without the state mixin applied (a plain launch) the props are computed on each call.
        return (Object) state instanceof LightStateProps props ? props.melnevex$lightProps() : compute(state);
    }

    static int opacity(int props) { return props & OPACITY; }

    static int dampening(int props) { return (props >>> DAMPENING_SHIFT) & 0xF; }

    static boolean emptyShape(int props) { return (props & EMPTY_SHAPE) != 0; }

    static int staticEmission(int props) { return (props >>> EMISSION_SHIFT) & 0xF; }

    /**
     * Cached occlusion verdict for a face pair: {@code 0} (no face occludes),
     * {@code 1} (a full face occludes), or {@code -1} when the shapes must
     * be compared.
     */
    static int occludes(int fromProps, int toProps, int direction) {
        // Empty-shape states are treated as having no faces at all, so their face bits are
        // ignored.
        boolean fromEmpty = (fromProps & EMPTY_SHAPE) != 0;
        boolean toEmpty = (toProps & EMPTY_SHAPE) != 0;
        if (fromEmpty && toEmpty) return 0;
        // Direction ordinals pair opposites as 2k and 2k+1, so flipping the low bit gives the
        // facing side, e.g. 0 becomes 1.
        int toFace = direction ^ 1;
        // Either side having a full face on the shared boundary settles occlusion without
        // comparing shapes.
        if ((!fromEmpty && ((fromProps >>> (FACE_FULL_SHIFT + direction)) & 1) != 0)
                || (!toEmpty && ((toProps >>> (FACE_FULL_SHIFT + toFace)) & 1) != 0)) return 1;
        boolean fromFaceEmpty = fromEmpty || ((fromProps >>> (FACE_EMPTY_SHIFT + direction)) & 1) != 0;
        boolean toFaceEmpty = toEmpty || ((toProps >>> (FACE_EMPTY_SHIFT + toFace)) & 1) != 0;
        // If one face is neither full nor empty, the answer needs a real shape comparison,
        // reported as -1.
        return fromFaceEmpty && toFaceEmpty ? 0 : -1;
    }

    /** The cached verdict, falling back to comparing the face shapes when it
     *  is undecided. */
    static boolean occludes(int fromProps, BlockState from, int toProps, BlockState to, Direction direction) {
        int quick = occludes(fromProps, toProps, direction.ordinal());
        if (quick >= 0) return quick == 1;
        return ShapeCache.occludes(
                (fromProps & EMPTY_SHAPE) != 0 ? null : from.getFaceOcclusionShape(direction),
                (toProps & EMPTY_SHAPE) != 0 ? null : to.getFaceOcclusionShape(direction.getOpposite()));
    }

    /** Emission at a position: asked with the position when the positional
     *  flag is set, the cached constant otherwise. */
    static int emission(int props, BlockState state, BlockGetter level,
                        BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        // Position-dependent blocks bypass the cached emission, since it was computed without a
        // position.
        if ((props & POSITIONAL) != 0) return state.getLightEmission(level, cursor.set(x, y, z));
        return (props >>> EMISSION_SHIFT) & 0xF;
    }

    static int compute(BlockState state) {
        // Dampening is clamped to 0..15 to fit its 4 bits at bits 22-25.
        int dampening = Math.max(0, Math.min(15, state.getLightDampening()));
        // Opacity is at least 1 even when dampening is 0, so light always drops a level per step;
        // dampening 0 stores opacity 1 but dampening 0.
        int props = COMPUTED | Math.max(1, dampening) | dampening << DAMPENING_SHIFT;
        // States that cannot occlude or ignore their shape for lighting are recorded as empty,
        // making every face check pass.
        if (!state.canOcclude() || !state.useShapeForLightOcclusion()) props |= EMPTY_SHAPE;
        for (Direction direction : Direction.values()) {
            VoxelShape face = state.getFaceOcclusionShape(direction);
            // This is an identity check against the shared full-block shape, so an equal but
            // distinct full shape is left to the shape comparison.
            if (face == Shapes.block()) props |= 1 << (FACE_FULL_SHIFT + direction.ordinal());
            if (face.isEmpty()) props |= 1 << (FACE_EMPTY_SHIFT + direction.ordinal());
        }
        // Emission is clamped to 0..15 to fit bits 5-8 below POSITIONAL.
        props |= Math.max(0, Math.min(15, state.getLightEmission())) << EMISSION_SHIFT;
        // Blocks overriding the positional emission hook are asked per position.
        boolean positional = Positional.of(state);
        if (positional) {
            props |= POSITIONAL;
        } else if (state.hasDynamicLightEmission()
                || state.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) != 0) {
            props |= MAY_EMIT;
        }
        return props;
    }

    /** Per-block-class detection of an overridden positional
     *  {@code getLightEmission}, cached per class. */
    final class Positional {
        private Positional() { }

        private static final ClassValue<Boolean> OVERRIDES = new ClassValue<>() {
            @Override protected Boolean computeValue(Class<?> type) {
                try {
                    Method method = type.getMethod("getLightEmission",
                            BlockState.class, BlockGetter.class, BlockPos.class);
                    // Emission counts as positional whenever the resolved method is declared
                    // anywhere other than the NeoForge default.
                    return method.getDeclaringClass() != IBlockExtension.class;
                } catch (NoSuchMethodException missing) {
                    // If the method cannot be found, the block is treated as positional, which
                    // asks per position rather than trusting the cache.
                    return Boolean.TRUE;
                }
            }
        };

        static boolean of(BlockState state) {
            return OVERRIDES.get(state.getBlock().getClass());
        }
    }
}
