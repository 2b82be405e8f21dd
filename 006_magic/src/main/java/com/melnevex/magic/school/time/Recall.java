package com.melnevex.magic.school.time;

import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * A short per-player ring of recent moments (position, health, fire, air), sampled every
 * {@link #EVERY} ticks, from which a player can be sent back in time.
 */
public final class Recall {

    /** Recording cadence, in ticks. */
    public static final int EVERY = 5;
    /** Preferred age of the recalled moment, in ticks. */
    public static final int BACK = 60;
    /** Least age a fallback moment must have, in ticks. */
    public static final int LEAST = 20;

    /**
     * At one sample every 5 ticks, 16 kept moments cover 80 ticks, enough to reach BACK at 60.
     */
    private static final int KEEP = 16; // 80 ticks of history

    public record Moment(ResourceKey<Level> level, Vec3 feet, float health, int fire, int air, long time) {}

    private static final Map<UUID, Deque<Moment>> RINGS = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Recall::sample);
        // The ring is dropped on logout and respawn so a recall cannot return to a position or
        // state from before death.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> RINGS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerRespawnEvent e) -> RINGS.remove(e.getEntity().getUUID()));
    }

    private static void sample(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Samples are taken only on ticks divisible by EVERY and only for living players, so a
        // dead body is never a recall target.
        if (player.tickCount % EVERY != 0 || !player.isAlive()) return;
        record(player);
    }

    /** Records one moment now. */
    public static void record(ServerPlayer player) {
        Deque<Moment> ring = RINGS.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        ring.addLast(new Moment(player.level().dimension(), player.position(),
                player.getHealth(), player.getRemainingFireTicks(), player.getAirSupply(),
                player.level().getGameTime()));
        while (ring.size() > KEEP) ring.removeFirst();
    }

    public static void forget(ServerPlayer player) {
        RINGS.remove(player.getUUID());
    }

    /**
     * The recall target: the newest moment at least {@link #BACK} ticks old, else the oldest
     * moment if it is at least {@link #LEAST} ticks old. Null when there is none, or when the
     * moment lies in another dimension.
     */
    public static @Nullable Moment back(ServerPlayer player) {
        Deque<Moment> ring = RINGS.get(player.getUUID());
        if (ring == null || ring.isEmpty()) return null;
        long now = player.level().getGameTime();
        Moment pick = null;
        // The ring is walked newest first, so the first moment at least BACK ticks old is the
        // youngest one that qualifies.
        for (Iterator<Moment> it = ring.descendingIterator(); it.hasNext(); ) {
            Moment m = it.next();
            if (now - m.time() >= BACK) { pick = m; break; }
        }
        // If nothing is old enough for BACK, the oldest moment is used when it is at least LEAST
        // ticks old. Younger history gives no target.
        if (pick == null && now - ring.peekFirst().time() >= LEAST) pick = ring.peekFirst();
        // A moment recorded in another dimension is rejected rather than skipped, so this returns
        // null even if older moments exist.
        if (pick != null && pick.level().equals(player.level().dimension())) return pick;
        return null;
    }

    /** Whether the player fits at the moment's position. */
    public static boolean fits(ServerPlayer player, Moment m) {
        return SafeBlink.fits(player, SafeBlink.boxAt(player, m.feet()));
    }

    /** Restores position, health, fire and air from the moment, then clears the ring. */
    public static void go(ServerPlayer player, Moment m) {
        ServerLevel level = player.level();
        Vec3 from = player.position();
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, from.x, from.y + 1, from.z, 12, 0.25, 0.6, 0.25, 0.005);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1, from.z, 20, 0.3, 0.6, 0.3, 0.05);
        if (player.isPassenger()) player.stopRiding();
        player.teleportTo(m.feet().x, m.feet().y, m.feet().z);
        player.resetFallDistance();
        // Velocity is zeroed and syncVelocity is set so the client does not keep the momentum from
        // before the recall.
        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;
        // Health is restored to at least 1 so a recall never kills the player, and to at most the
        // current maximum.
        player.setHealth(Math.min(player.getMaxHealth(), Math.max(1f, m.health())));
        player.setRemainingFireTicks(m.fire());
        player.setAirSupply(m.air());
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, m.feet().x, m.feet().y + 1, m.feet().z, 20, 0.3, 0.6, 0.3, 0.05);
        level.playSound(null, BlockPos.containing(m.feet()), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 0.6f);
        // Clearing the ring stops an immediate second recall from reusing the same history.
        forget(player);
    }

    private Recall() {}
}
