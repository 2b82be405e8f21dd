package com.melnevex.core.client.light;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What a {@link LightVolume} reads of a client level: the medium byte of every block (dampening,
 * {@link LightVolume#SHAPED}, {@link LightVolume#MOUTH}, {@link LightVolume#OPAQUE}), the shapes of
 * shaped blocks as ids, and whether light passes between two shapes.
 */
final class BlockMedia implements LightVolume.Media, LightVolume.Occlusion {
    /** States whose shape decides occlusion; shape id n is entry n - 1, id 0 is no shape. */
    private static final List<BlockState> SHAPES = new ArrayList<>();
    /**
     * computeIfAbsent runs the adder at most once per state, so a state never gets two ids. SHAPES
     * is guarded by its own lock.
     */
    private static final Map<BlockState, Integer> SHAPE_IDS = new ConcurrentHashMap<>();

    private final ClientLevel level;
    /**
     * One cursor is reused for every block read, so a single instance must not run load on two
     * threads at once.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    BlockMedia(final ClientLevel level) {
        this.level = level;
    }

    /** The medium byte of a state. */
    static int medium(final BlockState state) {
        // The level is clamped to 0..15 so it stays in the medium byte's level bits, below the
        // flags.
        final int dampening = Math.max(0, Math.min(15, state.getLightDampening()));
        // A block that occludes and fully dampens is opaque at level 15 and is never treated as
        // shaped.
        if (dampening >= 15 && state.canOcclude()) {
            return LightVolume.OPAQUE | 15;
        }
        // The shape matters only for blocks that occlude and use their shape for light; everything
        // else passes light by its level alone.
        return state.canOcclude() && state.useShapeForLightOcclusion() ? LightVolume.SHAPED | dampening : dampening;
    }

    /** The shape id of a shaped state. */
    static int shape(final BlockState state) {
        // The state is added and the size read under one lock, so the first state gets id 1 and 0
        // stays "no shape". Ids are never dropped or reused.
        return SHAPE_IDS.computeIfAbsent(state, key -> {
            synchronized (SHAPES) {
                SHAPES.add(key);
                return SHAPES.size();
            }
        });
    }

    /**
     * Id 0 has an empty face, so it occludes nothing.
     */
    private static VoxelShape face(final int shape, final Direction direction) {
        if (shape == 0) {
            return Shapes.empty();
        }
        final BlockState state;
        synchronized (SHAPES) {
            state = SHAPES.get(shape - 1);
        }
        return state.getFaceOcclusionShape(direction);
    }

    @Override
    public boolean occludes(final int fromShape, final int toShape, final int direction) {
        final Direction travel = Direction.from3DDataValue(direction);
        // Light leaves the first shape through its face toward the travel direction and enters the
        // second through the opposite face.
        return Shapes.faceShapeOccludes(face(fromShape, travel), face(toShape, travel.getOpposite()));
    }

    @Override
    public boolean load(final int sectionX, final int sectionY, final int sectionZ, final LightVolume.SectionData target) {
        // Outside the build height or in an unloaded chunk, target is left untouched and false is
        // returned.
        if (sectionY < this.level.getMinSectionY() || sectionY > this.level.getMaxSectionY()
                || !this.level.hasChunk(sectionX, sectionZ)) {
            return false;
        }
        final int baseX = sectionX << 4;
        final int baseY = sectionY << 4;
        final int baseZ = sectionZ << 4;
        // The index packs x in bits 0..3, z in bits 4..7 and y from bit 8; for example 0x123 is x
        // 3, z 2, y 1.
        for (int index = 0; index < LightVolume.CELLS; index++) {
            final BlockState state = this.level.getBlockState(
                this.cursor.set(baseX + (index & 15), baseY + (index >> 8), baseZ + (index >> 4 & 15)));
            final int medium = medium(state);
            target.medium[index] = (byte) medium;
            if ((medium & LightVolume.SHAPED) != 0) {
                target.shapes[index] = shape(state);
                // load only ever sets shaped; it never sets it back to false.
                target.shaped = true;
            } else {
                // Cells without a shape write 0, so a reused target keeps no stale shape ids.
                target.shapes[index] = 0;
            }
        }
        final PortalMouthProvider portals = DynamicLights.portalMouths();
        if (portals != null) {
            // Mouths are applied after the block pass, so they overwrite the medium the block gave
            // that cell. Cells arrive as packed BlockPos longs.
            portals.openings(this.level, sectionX, sectionY, sectionZ, cell -> {
                // A mouth passes light on to the other side and keeps its medium open.
                target.mouths.add(cell);
                target.medium[LightVolume.index(BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell))] =
                    (byte) LightVolume.MOUTH;
            });
        }
        return true;
    }
}
