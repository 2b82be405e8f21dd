package com.melnevex.portals.soundrelay;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.RemoteChunkDeltaBridge;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side: relays a world sound packet to players who see its chunk
 * through portals, each one individually with {@code sendToPlayer}.
 */
public final class PortalSoundRelay {
    /**
     * Counted per player UUID and reset whenever the server tick changes; further sounds that tick
     * are dropped, not queued.
     */
    public static final int MAX_PER_PLAYER_PER_TICK = 48;

    /**
     * How many portals the sound may pass through to be heard, from the
     * {@code melnevex.portals.soundHops} property, clamped to 0..2.
     */
    static final int MAX_HOPS = Math.max(0, Math.min(2, Integer.getInteger("melnevex.portals.soundHops", 2)));

    /**
     * Only touched on the server thread, which relay checks before using it, so a plain HashMap is
     * enough.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();
    private static long sentTick = Long.MIN_VALUE;
    private static long relayed;

    private PortalSoundRelay() {
    }

    /**
     * Builds the payload from the sound packet's own accessors, so the relayed
     * copy matches what the level sent.
     */
    public static void relay(ServerLevel level, @Nullable Player except, double x, double y, double z, double range, Packet<?> original) {
        // With zero hops nothing can be heard through a portal, so no payload is built.
        if (MAX_HOPS <= 0 || level == null) {

            return;
        }

        // Sound types other than these two are not relayed.
        if (original instanceof ClientboundSoundPacket packet) {
            relay(level, except, range, new PortalSoundPayload(
                    level.dimension(), packet.getSound(), packet.getSource(),
                    x, y, z, packet.getVolume(), packet.getPitch(), packet.getSeed(),
                    PortalSoundPayload.NO_ENTITY));
        } else if (original instanceof ClientboundSoundEntityPacket packet) {
            relay(level, except, range, new PortalSoundPayload(
                    level.dimension(), packet.getSound(), packet.getSource(),
                    x, y, z, packet.getVolume(), packet.getPitch(), packet.getSeed(),
                    packet.getId()));
        }
    }

    /** Isolated from the packet so it can be exercised without inventing one. */
    static void relay(ServerLevel level, @Nullable Player except, double range, PortalSoundPayload payload) {
        MinecraftServer server = level.getServer();
        // The negated comparison also drops a NaN range, not just zero or negative ones.
        if (server == null || !server.isSameThread() || !payload.withinLimits() || !(range > 0)) {
            return;
        }

        // Block to chunk: floor then shift by 4, so x = -1.5 lands in chunk -1, not 0.
        long chunk = ChunkPos.pack(
                Mth.floor(payload.x()) >> 4,
                Mth.floor(payload.z()) >> 4);

        // The watch key is the wrapped chunk when the level wraps.
        WrapTile tile = PlanetWrap.of(level);
        long watched = tile == null ? chunk : tile.chunk(chunk);
        // Observation and holders are both looked up by the watch key.
        if (!RemoteChunkDeltaBridge.isObserved(level, watched)) {
            return;
        }

        List<RemoteChunkDeltaBridge.Holder> holders = RemoteChunkDeltaBridge.holders(level, watched);
        if (holders.isEmpty()) {
            return;
        }

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        if (portals.isEmpty()) {
            return;
        }

        List<SoundViewers.Holding<ServerPlayer>> holdings = new ArrayList<>(holders.size());
        for (RemoteChunkDeltaBridge.Holder holder : holders) {
            ServerPlayer viewer = server.getPlayerList().getPlayer(holder.viewer());
            if (viewer == null || viewer == except || viewer.hasDisconnected()) {
                continue;
            }

            // The label is the chunk key the viewer watches this chunk under, used later to shift
            // the position.
            holdings.add(new SoundViewers.Holding<>(viewer, viewer.level().dimension(), holder.label()));
        }

        if (holdings.isEmpty()) {
            return;
        }

        List<SoundViewers.Heard<ServerPlayer>> heard = SoundViewers.hear(
                portals.all(), level.dimension(),
                new Vec3d(payload.x(), payload.y(), payload.z()),
                chunk, range, MAX_HOPS, holdings);

        // The first relay in a new tick clears every player's count before any send.
        long tick = server.getTickCount();
        if (tick != sentTick) {
            SENT.clear();
            sentTick = tick;
        }

        for (SoundViewers.Heard<ServerPlayer> hearer : heard) {
            ServerPlayer player = hearer.player();
            // A player skipped by the limit uses up nothing, so later sounds this tick stay
            // skipped too.
            int used = SENT.getOrDefault(player.getUUID(), 0);
            if (used >= MAX_PER_PLAYER_PER_TICK) {
                continue;
            }

            SENT.put(player.getUUID(), used + 1);
            // Per player: each hearer gets the position they hear it from.
            PacketDistributor.sendToPlayer(player, at(payload, hearer.position()));
            relayed++;
        }
    }

    /** The payload moved to where this particular player should hear it. */
    static PortalSoundPayload at(PortalSoundPayload payload, Vec3d position) {
        // Exact double equality: the common unshifted case reuses the payload instead of copying
        // it.
        if (position.x() == payload.x() && position.y() == payload.y() && position.z() == payload.z()) {
            return payload;
        }

        return new PortalSoundPayload(payload.dimension(), payload.sound(), payload.source(),
                position.x(), position.y(), position.z(),
                payload.volume(), payload.pitch(), payload.seed(), payload.entityId());
    }

    /**
     * Counts packets sent to players, not sounds, so one sound heard by three players adds three.
     */
    public static long relayedCount() {
        return relayed;
    }
}
