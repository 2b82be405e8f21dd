package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * Collects the nearest light-emitting entities around the camera and their luminance.
 *
 * <p>
 * Emissions resolved from item and entity type data, or from a held block's default state, are cached per item and
 * per entity type until {@link #clearCache()}.
 */
final class LightSources {
    /**
     * Fixed capacity of the candidate arrays; once full, a nearer emitter replaces the farthest
     * kept one.
     */
    static final int MAX = 64;

    /** {@link DynamicLightData.Emission#waterSensitive} packed next to the luminance. */
    private static final int WATER = 1 << 4;
    /** Cache-filled marker, set above the luminance and water bits of every packed emission. */
    private static final int KNOWN = 1 << 5;

    /**
     * Static caches shared by every instance and keyed by identity; a missing key reads as 0,
     * which lacks KNOWN and so means not yet resolved.
     */
    private static final Reference2IntOpenHashMap<Item> ITEMS = new Reference2IntOpenHashMap<>();
    private static final Reference2IntOpenHashMap<EntityType<?>> TYPES = new Reference2IntOpenHashMap<>();

    private final Entity[] entities = new Entity[MAX];
    private final int[] luminance = new int[MAX];
    private final double[] distance = new double[MAX];

    private int count;

    static void clearCache() {
        ITEMS.clear();
        TYPES.clear();
    }

    /** Keeps the nearest {@link #MAX} emitters within {@code range}. */
    void scan(ClientLevel level, Vec3 camera, double range) {
        // Entries past the new count are nulled after the loop, so stale entities from the last
        // scan are not kept reachable.
        count = 0;
        // Compared against squared distances so no square root is taken; a range of 10 gives a
        // limit of 100.
        double limit = range * range;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.isRemoved() || entity.isSpectator()) {
                continue;
            }
            // Luminance is resolved before distance so dark entities skip the distance work.
            int light = luminance(entity);
            if (light <= 0) {
                continue;
            }
            double distSq = entity.distanceToSqr(camera);
            if (distSq > limit) {
                continue;
            }
            // Below capacity the next free slot is used; at capacity the slot with the largest
            // distance is found by a linear search.
            int at = count;
            if (count == MAX) {
                at = 0;
                for (int i = 1; i < MAX; i++) {
                    if (distance[i] > distance[at]) {
                        at = i;
                    }
                }
                // Ties keep the entity already stored, so an equally distant newcomer is dropped.
                if (distance[at] <= distSq) {
                    continue;
                }
            } else {
                count++;
            }
            entities[at] = entity;
            luminance[at] = light;
            distance[at] = distSq;
        }
        // Stops at the first null slot, since slots beyond it were already cleared by an earlier
        // scan or clear.
        for (int i = count; i < MAX && entities[i] != null; i++) {
            entities[i] = null;
        }
    }

    void clear() {
        for (int i = 0; i < count; i++) {
            entities[i] = null;
        }
        count = 0;
    }

    /**
     * Writes the id, interpolated block cell and luminance of every candidate that is still alive, and returns how
     * many were written. Living entities emit from their eyes, others from the middle of their bounding box.
     */
    int positions(float partialTick, int[] ids, long[] cells, int[] levels) {
        int written = 0;
        for (int i = 0; i < count; i++) {
            Entity entity = entities[i];
            // Entities can be removed between scan and drawing; skipped ones leave no gap in the
            // output arrays.
            if (entity.isRemoved()) {
                continue;
            }
            double x;
            double y;
            double z;
            if (entity instanceof LivingEntity) {
                Vec3 eyes = entity.getEyePosition(partialTick);
                x = eyes.x;
                y = eyes.y;
                z = eyes.z;
            } else {
                x = Mth.lerp(partialTick, entity.xo, entity.getX());
                // Adds half the bounding-box height so a non-living entity emits from its middle,
                // not its feet.
                y = Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getBbHeight() * 0.5D;
                z = Mth.lerp(partialTick, entity.zo, entity.getZ());
            }
            // The output arrays must hold at least count entries; written never exceeds count.
            ids[written] = entity.getId();
            cells[written] = BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            levels[written] = luminance[i];
            written++;
        }
        return written;
    }

    /**
     * The entity's brightest emission: a fire animation, its own type, and either both hand stacks, the stack of an
     * item entity, or the item of an item supplier.
     */
    static int luminance(Entity entity) {
        // A burning entity always emits the full level 15.
        int best = entity.displayFireAnimation() ? 15 : 0;
        best = Math.max(best, lit(type(entity.getType()), entity));
        if (entity instanceof LivingEntity living) {
            best = Math.max(best, lit(item(living.getMainHandItem()), entity));
            best = Math.max(best, lit(item(living.getOffhandItem()), entity));
        } else if (entity instanceof ItemEntity item) {
            best = Math.max(best, lit(item(item.getItem()), entity));
        } else if (entity instanceof ItemSupplier supplier) {
            best = Math.max(best, lit(item(supplier.getItem()), entity));
        }
        return best;
    }

    /**
     * The low four bits hold the level; a water-sensitive emitter goes dark while its entity is
     * under water.
     */
    private static int lit(int packed, Entity entity) {
        int level = packed & 15;
        if (level == 0) {
            return 0;
        }
        return ((packed & WATER) != 0 && entity.isUnderWater()) ? 0 : level;
    }

    private static int item(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        Item item = stack.getItem();
        // Resolved results, dark ones included, are cached with KNOWN so registry lookups run once
        // per item.
        int packed = ITEMS.getInt(item);
        if ((packed & KNOWN) != 0) {
            return packed;
        }
        // Registry data wins; only items without it fall back to the emission of the block they
        // place.
        DynamicLightData.Emission emission = item.builtInRegistryHolder().getData(DynamicLightData.ITEMS);
        if (emission == null) {
            emission = blockEmission(item);
        }
        packed = pack(emission);
        ITEMS.put(item, packed);
        return packed;
    }

    private static int type(EntityType<?> type) {
        int packed = TYPES.getInt(type);
        if ((packed & KNOWN) != 0) {
            return packed;
        }
        DynamicLightData.Emission emission = type.builtInRegistryHolder().getData(DynamicLightData.ENTITIES);
        // Types without data are cached as dark so they are not looked up again.
        packed = pack(emission == null ? DynamicLightData.Emission.DARK : emission);
        TYPES.put(type, packed);
        return packed;
    }

    private static DynamicLightData.Emission blockEmission(Item item) {
        if (item instanceof BlockItem blockItem) {
            // A block that fails to report its emission outside a world counts as dark.
            try {
                BlockGetter empty = EmptyBlockGetter.INSTANCE;
                // Asked with an empty block getter and the origin, since the block is not placed
                // in any world.
                int level = blockItem.getBlock().defaultBlockState().getLightEmission(empty, BlockPos.ZERO);
                // Clamped into 0 to 15 so the value fits the four luminance bits and cannot reach
                // WATER or KNOWN.
                return new DynamicLightData.Emission(Mth.clamp(level, 0, 15), false);
            } catch (RuntimeException e) {
                return DynamicLightData.Emission.DARK;
            }
        }
        return DynamicLightData.Emission.DARK;
    }

    private static int pack(DynamicLightData.Emission emission) {
        // KNOWN is always set, so even a dark emission counts as cached.
        return KNOWN | emission.luminance() | (emission.waterSensitive() ? WATER : 0);
    }
}
