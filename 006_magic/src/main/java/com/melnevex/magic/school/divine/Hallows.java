package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Hallowed ground around shrines, saved per level: within {@value #RADIUS} blocks of a hallowed
 * shrine, natural enemy spawns fail half the time and the undead are struck, until the hallow
 * expires or its shrine is gone.
 */
public final class Hallows extends SavedData {

    /** Reach of a hallow, in blocks. */
    public static final int RADIUS = 16;
    /** Most hallows one player may keep. */
    public static final int MOST_PER_PLAYER = 2;
    /** What hallowing a site costs. */
    public static final float COST = 20f;
    /** The penalty for desecrating a hallow. */
    public static final float DESECRATION = 20f;
    /** Game ticks a hallow lasts: one Minecraft day. */
    public static final long LASTS = 24_000;

    public record Hallow(BlockPos pos, Power power, UUID owner, long until) {
        static final Codec<Hallow> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Hallow::pos),
                Codec.STRING.xmap(s -> Power.byId(s) == null ? Power.REST : Power.byId(s), Power::id)
                        .fieldOf("power").forGetter(Hallow::power),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Hallow::owner),
                Codec.LONG.fieldOf("until").forGetter(Hallow::until)
        ).apply(i, Hallow::new));

        /** Whether {@code at} lies inside the hallow. */
        public boolean covers(BlockPos at) {
            // Squared distance from the shrine, so the reach is a sphere of radius 16; the cast to
            // double avoids int math.
            return pos.distSqr(at) <= (double) RADIUS * RADIUS;
        }
    }

    public static final Codec<Hallows> CODEC = RecordCodecBuilder.create(i -> i.group(
            Hallow.CODEC.listOf().optionalFieldOf("hallows", List.of()).forGetter(h -> List.copyOf(h.hallows))
    ).apply(i, Hallows::new));

    public static final SavedDataType<Hallows> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_magic", "hallows"), Hallows::new, CODEC);

    private final List<Hallow> hallows;

    public Hallows() {
        this(List.of());
    }

    private Hallows(List<Hallow> hallows) {
        this.hallows = new ArrayList<>(hallows);
    }

    public static Hallows get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Hallows::halveSpawns);
        NeoForge.EVENT_BUS.addListener(Hallows::tick);
    }

    /**
     * The hallows still standing. Expired hallows are dropped, and so are loaded ones whose block is
     * no longer a shrine; unloaded ones are kept.
     */
    public List<Hallow> live(ServerLevel level) {
        long now = level.getGameTime();
        // The shrine check runs only on loaded blocks, so a hallow in an unloaded chunk survives
        // until it expires.
        boolean changed = hallows.removeIf(h -> h.until() <= now
                || (level.isLoaded(h.pos()) && !(level.getBlockState(h.pos()).getBlock() instanceof ShrineBlock)));
        if (changed) setDirty();
        // Callers get a snapshot and cannot change the saved list.
        return List.copyOf(hallows);
    }

    /** The live hallow covering {@code pos}, if any. */
    public static @Nullable Hallow covering(ServerLevel level, BlockPos pos) {
        for (var h : get(level).live(level)) if (h.covers(pos)) return h;
        return null;
    }

    /** Whether raising is forbidden at {@code pos}: true inside any live hallow. */
    public static boolean forbidsRaising(ServerLevel level, BlockPos pos) {
        return covering(level, pos) != null;
    }

    /** The live hallow at exactly this block, if any. */
    public @Nullable Hallow at(ServerLevel level, BlockPos pos) {
        for (var h : live(level)) if (h.pos().equals(pos)) return h;
        return null;
    }

    /** How many live hallows {@code owner} keeps across all levels of the server. */
    public static int keptBy(ServerLevel any, UUID owner) {
        int n = 0;
        // Every level is scanned, and live prunes each one as a side effect.
        for (var level : any.getServer().getAllLevels())
            for (var h : get(level).live(level)) if (h.owner().equals(owner)) n++;
        return n;
    }

    public Hallow hallow(ServerLevel level, BlockPos pos, Power power, UUID owner) {
        // Only one hallow per block; re-hallowing also restarts the day-long timer.
        hallows.removeIf(h -> h.pos().equals(pos)); // re-hallowing replaces the old hallow
        // The position is made immutable since a mutable one from the caller could shift later.
        var hallow = new Hallow(pos.immutable(), power, owner, level.getGameTime() + LASTS);
        hallows.add(hallow);
        setDirty();
        return hallow;
    }

    /** Remove the hallow at {@code pos}, if there is one. */
    public void lift(BlockPos pos) {
        if (hallows.removeIf(h -> h.pos().equals(pos))) setDirty();
    }

    /**
     * Natural spawns of enemies inside a hallow fail half the time.
     */
    private static void halveSpawns(MobSpawnEvent.PositionCheck event) {
        if (event.getSpawnType() != EntitySpawnReason.NATURAL || !(event.getEntity() instanceof Enemy)) return;
        var level = event.getLevel().getLevel();
        var data = get(level);
        // Reads the raw list to skip pruning on every spawn check in levels without hallows.
        if (data.hallows.isEmpty()) return; // no hallows in this level
        var at = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        // Overlapping hallows still give one coin flip, not two.
        if (covering(level, at) != null && level.getRandom().nextBoolean())
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    /** Strikes every 40 ticks. */
    private static void tick(LevelTickEvent.Post event) {
        // Runs on every server level at the same ticks, so strikes fall every two seconds.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 40 == 0) strike(level);
    }

    /** Lays Hallow-struck on every living undead inside each loaded live hallow of the level. */
    public static void strike(ServerLevel level) {
        var data = get(level);
        if (data.hallows.isEmpty()) return;
        for (var h : data.live(level)) {
            // Unloaded hallows are skipped so the strike never loads a chunk.
            if (!level.isLoaded(h.pos())) continue;
            var origin = Origin.block(level.getBlockState(h.pos()).getBlock(), h.pos(), level);
            // The box is a cube; covers trims it to the sphere, measured from the entity's block.
            for (var e : level.getEntitiesOfClass(LivingEntity.class, new AABB(h.pos()).inflate(RADIUS),
                    e -> e.isAlive() && e.typeHolder().is(EntityTypeTags.UNDEAD)
                            && h.covers(e.blockPosition())))
                Conditions.apply(e, DivineConditions.HALLOW_STRUCK.get(), 1, 60, origin);
        }
    }

    /** Whether the entity has anyone in its allegiance chain. */
    static boolean raised(LivingEntity e) {
        return !Allegiance.chain(e).isEmpty();
    }
}
