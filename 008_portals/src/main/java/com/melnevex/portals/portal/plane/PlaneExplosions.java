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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Explosions next to a doorway. The rays are traced as the game traces them, block by block,
 * losing strength to what they pass; a ray that enters an open doorway cell goes on from the
 * matching point of the partner doorway, in the turned direction, and the blocks it breaks there
 * and the entities standing where it passes are kept apart ({@link Far}); a tick later, through
 * {@link PlaneQueue}, the blocks are broken and the entities hurt as the game hurts them, by their
 * distance from the blast along the ray. A ray never goes on behind the near doorway.
 */
public final class PlaneExplosions {

    /** Step length of a ray, as in the game. */
    private static final double STEP = 0.3;
    /** Rays per cube edge, as in the game. */
    private static final int GRID = 16;

    /** A block broken across a doorway, in the far level; or, with an entity, that entity hurt there by {@code damage}. */
    public record Far(ResourceKey<Level> dimension, BlockPos pos, @Nullable Entity entity, float damage) {
        /**
         * A block cell: no entity and zero damage.
         */
        Far(ResourceKey<Level> dimension, BlockPos pos) {
            this(dimension, pos, null, 0.0F);
        }
    }

    private PlaneExplosions() {
    }

    /** Whether a blast of this radius at this centre can reach a doorway at all. */
    public static boolean nearDoorway(ServerLevel level, Vec3 center, float radius) {
        // E.g. radius 4 looks for a doorway within ceil(8) + 1 = 9 blocks of the centre's block.
        return PortalPlane.near(level, BlockPos.containing(center), Mth.ceil(radius * 2.0F) + 1);
    }

    /**
     * The near-side blocks the blast breaks; the far-side ones are added to {@code far}.
     */
    public static List<BlockPos> rays(ServerExplosion explosion, ServerLevel level, Vec3 center, float radius,
                                      ExplosionDamageCalculator calc, List<Far> far) {
        // Linked sets keep the order rays found things in and drop duplicates where rays overlap.
        Set<BlockPos> near = new LinkedHashSet<>();
        Set<Far> across = new LinkedHashSet<>();
        // Far cells the rays passed, by the shortest way from the centre along a ray.
        Map<Far, Double> reached = new LinkedHashMap<>();
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                for (int k = 0; k < GRID; k++) {
                    // Only the grid's surface is traced: 16³ − 14³ = 4096 − 2744 = 1352 rays.
                    if (i != 0 && i != GRID - 1 && j != 0 && j != GRID - 1 && k != 0 && k != GRID - 1) {
                        continue;
                    }
                    // Each index maps onto -1..1 (0 gives -1, 5 gives -1/3, 15 gives 1), then is
                    // normalised so each step is 0.3 long.
                    Vec3d dir = new Vec3d(i / (GRID - 1.0) * 2 - 1, j / (GRID - 1.0) * 2 - 1, k / (GRID - 1.0) * 2 - 1).normalize();
                    // Each ray draws its strength from 0.7 to 1.3 times the radius; e.g. radius 4
                    // gives 2.8 to 5.2.
                    float strength = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
                    trace(explosion, level, Vec3d.of(center), dir, strength, calc, near, across, reached, 0.0, true);
                }
            }
        }
        // Broken far blocks come first in the list, then the hurt entities.
        far.addAll(across);
        far.addAll(hurt(level.getServer(), reached, radius));
        return new ArrayList<>(near);
    }

    /**
     * The entities in the far cells the rays passed, with the damage the game deals at that
     * distance from the centre (out to twice the radius), the distance taken along the ray.
     */
    private static List<Far> hurt(MinecraftServer server, Map<Far, Double> reached, float radius) {
        double reach = radius * 2.0;
        Map<Entity, Double> nearest = new LinkedHashMap<>();
        reached.forEach((cell, gone) -> {
            ServerLevel level = server.getLevel(cell.dimension());
            // Cells at or beyond twice the radius, or in a level that no longer exists, hurt no
            // one.
            if (level != null && gone < reach) {
                for (Entity entity : level.getEntities(null, new AABB(cell.pos()), entity -> !entity.isSpectator())) {
                    // An entity found in several cells keeps only its shortest distance, so it is
                    // hurt once.
                    nearest.merge(entity, gone, Math::min);
                }
            }
        });
        List<Far> hurt = new ArrayList<>();
        nearest.forEach((entity, gone) -> {
            // E.g. radius 4 (reach 8) at 2 blocks: impact 0.75, damage (0.5625 + 0.75) / 2 × 7 × 8
            // + 1 = 37.75; at the centre, 57.
            double impact = 1.0 - gone / reach;
            hurt.add(new Far(entity.level().dimension(), entity.blockPosition(), entity,
                    (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0)));
        });
        return hurt;
    }

    /** Queues the far part of a blast, one job per far level, for the next plane pass. */
    public static void queue(ServerExplosion explosion, ServerLevel level, List<Far> far) {
        // One group per far level, in the order each level was first reached.
        Map<ResourceKey<Level>, List<Far>> byLevel = new LinkedHashMap<>();
        for (Far f : far) {
            byLevel.computeIfAbsent(f.dimension(), key -> new ArrayList<>()).add(f);
        }
        // A single damage source, built from the blast's direct and indirect entities, is shared
        // by every job.
        DamageSource source = level.damageSources().explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
        byLevel.forEach((dimension, reached) -> {
            Blast job = new Blast(dimension, List.copyOf(reached), source);
            PlaneQueue.add(job.key(), job);
        });
    }

    private static void trace(ServerExplosion explosion, ServerLevel level, Vec3d from, Vec3d dir, float strength,
                              ExplosionDamageCalculator calc, Set<BlockPos> broken, Set<Far> across,
                              Map<Far, Double> reached, double gone, boolean nearSide) {
        Vec3d at = from;
        // With no last cell, the cell the ray starts in is never taken as a crossing, so a blast
        // centred in a doorway does not jump.
        BlockPos last = null;
        // Each step costs 0.225, plus whatever the blocks passed resist.
        while (strength > 0.0F) {
            BlockPos pos = BlockPos.containing(at.x(), at.y(), at.z());
            // Steps of 0.3 often stay in the same block; each block is charged and recorded only
            // once per ray.
            if (!pos.equals(last)) {
                if (nearSide && last != null) {
                    PlaneIndex.Doorway doorway = PortalPlane.doorwayAt(level, pos);
                    // A closed doorway is traced like any other block.
                    if (doorway != null && PortalPlane.open(level, pos)) {
                        // Into the doorway: the ray goes on from the matching point on the far side.
                        ServerLevel farLevel = level.getServer().getLevel(doorway.partnerDimension());
                        if (farLevel != null) {
                            // The far ray keeps its remaining strength and the distance it has
                            // already gone, so far damage falls off as if the ray had not crossed.
                            Vec3d farFrom = doorway.transform().mapPosition(at);
                            Vec3d farDir = doorway.transform().mapLook(dir).normalize();
                            Set<BlockPos> farBroken = new LinkedHashSet<>();
                            // The far side never crosses again, so it needs no set of crossings.
                            trace(explosion, farLevel, farFrom, farDir, strength, calc, farBroken, Set.of(), reached, gone, false);
                            // These positions belong to the far level and are tagged with its
                            // dimension.
                            for (BlockPos p : farBroken) {
                                across.add(new Far(farLevel.dimension(), p));
                            }
                        }
                        // Returns even when the partner level is missing: the doorway cell itself
                        // is neither resisted nor broken.
                        return;
                    }
                }
                if (!level.isInWorldBounds(pos)) {
                    return;
                }
                BlockState state = level.getBlockState(pos);
                FluidState fluid = level.getFluidState(pos);
                Optional<Float> resistance = calc.getBlockExplosionResistance(explosion, level, pos, state, fluid);
                if (resistance.isPresent()) {
                    // E.g. resistance 6 costs (6 + 0.3) × 0.3 = 1.89; a cell with no resistance
                    // costs nothing here.
                    strength -= (resistance.get() + 0.3F) * 0.3F;
                }
                // Only far cells are recorded for entity damage, which hurt works out.
                if (strength > 0.0F && !nearSide) {
                    reached.merge(new Far(level.dimension(), pos.immutable()), gone, Math::min);
                }
                if (strength > 0.0F && calc.shouldBlockExplode(explosion, level, pos, state, strength)) {
                    broken.add(pos.immutable());
                }
                last = pos;
            }
            at = at.add(dir.scale(STEP));
            gone += STEP;
            // A fixed cost for each step, as the game charges.
            strength -= 0.22500001F;
        }
    }

    /**
     * Breaks the far-side blocks of a blast and hurts the entities it reached there, a tick after
     * it, dropping the blocks as the blast would.
     */
    record Blast(ResourceKey<Level> dimension, List<Far> reached, DamageSource source) implements PlaneQueue.Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = server.getLevel(dimension);
            // If the far level is gone when the job runs, the whole job is dropped.
            if (level == null) {
                return;
            }
            for (Far far : reached) {
                Entity entity = far.entity();
                if (entity != null) {
                    // Only an entity still in that level is hurt; one that left it since escaped.
                    if (entity.isAlive() && entity.level() == level) {
                        entity.hurtServer(level, source, far.damage());
                    }
                } else if (level.isLoaded(far.pos()) && !level.getBlockState(far.pos()).isAir()) {
                    // True drops the block's items.
                    level.destroyBlock(far.pos(), true);
                }
            }
        }

        Object key() {
            // Built from the level, the first entry's position (0 when there are none) and the
            // number of entries.
            return new PlaneQueue.Key("blast", dimension, reached.isEmpty() ? 0L : reached.getFirst().pos().asLong(),
                    reached.size());
        }
    }
}
