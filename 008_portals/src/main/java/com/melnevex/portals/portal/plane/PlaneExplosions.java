package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Explosions next to a doorway. The rays are traced as the game traces them, block by block,
 * losing strength to what they pass; a ray that enters an open doorway cell goes on from the
 * matching point of the partner doorway, in the turned direction, and the blocks it breaks there
 * are kept apart ({@link Far}) and broken a tick later through {@link PlaneQueue}. A ray never goes
 * on behind the near doorway.
 */
public final class PlaneExplosions {

    /** Step length of a ray, as in the game. */
    private static final double STEP = 0.3;
    /** Rays per cube edge, as in the game. */
    private static final int GRID = 16;

    /** A block broken across a doorway, in the far level. */
    public record Far(ResourceKey<Level> dimension, BlockPos pos) {}

    private PlaneExplosions() {
    }

    /** Whether a blast of this radius at this centre can reach a doorway at all. */
    public static boolean nearDoorway(ServerLevel level, Vec3 center, float radius) {
        return PortalPlane.near(level, BlockPos.containing(center), Mth.ceil(radius * 2.0F) + 1);
    }

    /**
     * The near-side blocks the blast breaks; the far-side ones are added to {@code far}.
     */
    public static List<BlockPos> rays(ServerExplosion explosion, ServerLevel level, Vec3 center, float radius,
                                      ExplosionDamageCalculator calc, List<Far> far) {
        Set<BlockPos> near = new LinkedHashSet<>();
        Set<Far> across = new LinkedHashSet<>();
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                for (int k = 0; k < GRID; k++) {
                    if (i != 0 && i != GRID - 1 && j != 0 && j != GRID - 1 && k != 0 && k != GRID - 1) {
                        continue;
                    }
                    Vec3d dir = new Vec3d(i / (GRID - 1.0) * 2 - 1, j / (GRID - 1.0) * 2 - 1, k / (GRID - 1.0) * 2 - 1).normalize();
                    float strength = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
                    trace(explosion, level, Vec3d.of(center), dir, strength, calc, near, across, true);
                }
            }
        }
        far.addAll(across);
        return new ArrayList<>(near);
    }

    /** Queues the far part of a blast, one job per far level, for the next plane pass. */
    public static void queue(ServerExplosion explosion, ServerLevel level, List<Far> far) {
        Map<ResourceKey<Level>, List<BlockPos>> byLevel = new LinkedHashMap<>();
        for (Far f : far) {
            byLevel.computeIfAbsent(f.dimension(), key -> new ArrayList<>()).add(f.pos());
        }
        byLevel.forEach((dimension, positions) -> {
            Blast job = new Blast(dimension, List.copyOf(positions));
            PlaneQueue.add(job.key(), job);
        });
    }

    private static void trace(ServerExplosion explosion, ServerLevel level, Vec3d from, Vec3d dir, float strength,
                              ExplosionDamageCalculator calc, Set<BlockPos> broken, Set<Far> across, boolean nearSide) {
        Vec3d at = from;
        BlockPos last = null;
        while (strength > 0.0F) {
            BlockPos pos = BlockPos.containing(at.x(), at.y(), at.z());
            if (!pos.equals(last)) {
                if (nearSide && last != null) {
                    PlaneIndex.Doorway doorway = PortalPlane.doorwayAt(level, pos);
                    if (doorway != null && PortalPlane.open(level, pos)) {
                        // Into the doorway: the ray goes on from the matching point on the far side.
                        ServerLevel farLevel = level.getServer().getLevel(doorway.partnerDimension());
                        if (farLevel != null) {
                            Vec3d farFrom = doorway.transform().mapPosition(at);
                            Vec3d farDir = doorway.transform().mapLook(dir).normalize();
                            Set<BlockPos> farBroken = new LinkedHashSet<>();
                            traceFar(explosion, farLevel, farFrom, farDir, strength, calc, farBroken);
                            for (BlockPos p : farBroken) {
                                across.add(new Far(farLevel.dimension(), p));
                            }
                        }
                        return;
                    }
                }
                BlockState state = level.getBlockState(pos);
                FluidState fluid = level.getFluidState(pos);
                if (!level.isInWorldBounds(pos)) {
                    return;
                }
                Optional<Float> resistance = calc.getBlockExplosionResistance(explosion, level, pos, state, fluid);
                if (resistance.isPresent()) {
                    strength -= (resistance.get() + 0.3F) * 0.3F;
                }
                if (strength > 0.0F && calc.shouldBlockExplode(explosion, level, pos, state, strength)) {
                    broken.add(pos.immutable());
                }
                last = pos;
            }
            at = at.add(dir.scale(STEP));
            strength -= 0.22500001F;
        }
    }

    private static void traceFar(ServerExplosion explosion, ServerLevel level, Vec3d from, Vec3d dir, float strength,
                                 ExplosionDamageCalculator calc, Set<BlockPos> broken) {
        trace(explosion, level, from, dir, strength, calc, broken, new LinkedHashSet<>(), false);
    }

    /** Breaks the far-side blocks of a blast, a tick after it, dropping them as the blast would. */
    record Blast(ResourceKey<Level> dimension, List<BlockPos> positions) implements PlaneQueue.Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                return;
            }
            for (BlockPos pos : positions) {
                if (level.isLoaded(pos) && !level.getBlockState(pos).isAir()) {
                    level.destroyBlock(pos, true);
                }
            }
        }

        Object key() {
            return new PlaneQueue.Key("blast", dimension, positions.isEmpty() ? 0L : positions.getFirst().asLong(),
                    positions.size());
        }
    }
}
