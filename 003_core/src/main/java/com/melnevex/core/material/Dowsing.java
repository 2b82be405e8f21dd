package com.melnevex.core.material;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

// Server-side dowsing: players holding a tuned rod keep a nearest-ore search
// result, re-searched when it goes stale, and the reading is sent to their
// clients over a custom payload.
public final class Dowsing {

    /**
     * Block radius of a search, and also the value shown in the overlay message.
     */
    public static final int RADIUS = 48;
    // Ticks between readings; players are staggered by entity id.
    static final int PERIOD = 10;
    // Manhattan distance moved before searching again.
    static final int MOVED = 3;
    // Ticks after which a search result is searched again.
    static final int FRESH = 60;
    /**
     * Passed to DowsingScan.nearest as its read limit for one search.
     */
    static final int MAX_READ = 24;
    // Searches allowed per server tick across all players.
    static final int SEARCHES_PER_TICK = 4;
    /**
     * Payload protocol version; clients must register the same value to receive readings.
     */
    private static final String PAYLOADS = "1";

    /**
     * Keyed by UUID and touched only from the server tick and the logout and stop listeners.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private Dowsing() {}

    static void install() {
        NeoForge.EVENT_BUS.addListener(Dowsing::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
            STATES.remove(e.getEntity().getUUID()));
        // Drop player state held in the static map when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> STATES.clear());
    }

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(PAYLOADS).playToClient(DowsingReading.TYPE, DowsingReading.STREAM_CODEC);
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        int budget = SEARCHES_PER_TICK;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // With PERIOD 10, a player with id 7 is handled on ticks 3, 13, 23 and so on,
            // spreading players across ticks.
            if ((now + player.getId()) % PERIOD != 0) continue;

            DowsingTarget target = tuned(player);
            State state = STATES.get(player.getUUID());
            // Dropping the state also means the next tuned use starts over with a fresh search and
            // first message.
            if (target == null || player.isSpectator()) {
                if (state != null) {
                    STATES.remove(player.getUUID());
                    // Clear the client's reading once the rod is no longer in use.
                    if (state.sent.found()) send(player, DowsingReading.NONE);
                }
                continue;
            }

            ServerLevel level = player.level();
            BlockPos eyes = BlockPos.containing(player.getEyePosition());
            // A search is stale on a new target, level or player, after moving MOVED blocks, after
            // FRESH ticks, or when the found block is unloaded or no longer matches.
            boolean stale = state == null || !state.ores.equals(target.ores()) || state.level != level
                || state.searchedFrom.distManhattan(eyes) >= MOVED
                || now - state.searchedAt >= FRESH
                || (state.found != null
                    && !(level.isLoaded(state.found) && level.getBlockState(state.found).is(target.ores())));
            if (stale) {
                // Out of budget, the player keeps no update this period; a new player gets nothing
                // until a later pass.
                if (budget <= 0) continue;
                budget--;
                // State is rebuilt only on a new target or level, so sent and told carry over
                // across plain re-searches.
                if (state == null || !state.ores.equals(target.ores()) || state.level != level) {
                    state = new State();
                    STATES.put(player.getUUID(), state);
                }
                state.ores = target.ores();
                state.level = level;
                state.searchedFrom = eyes;
                state.searchedAt = now;
                state.found = nearest(level, eyes, target.ores()).nearest();
            }

            // The reading is recomputed every period even without a search, since the player may
            // have moved relative to the found block.
            DowsingReading reading = reading(player, state.found);
            tell(player, state, target, reading);
            // Only send the reading when it has changed noticeably.
            if (changed(state.sent, reading)) {
                send(player, reading);
                state.sent = reading;
            }
        }
    }

    // Either hand may hold the rod; the first tuned one wins.
    static @Nullable DowsingTarget tuned(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof DowsingRodItem) {
                DowsingTarget target = stack.get(CoreMaterials.DOWSING_TARGET.get());
                if (target != null) return target;
            }
        }
        return null;
    }

    // Searches only chunks that are already loaded.
    public static DowsingScan.Result nearest(ServerLevel level, BlockPos from, TagKey<Block> ores) {
        // Sections whose chunk is not loaded come back null, so no search loads or generates
        // chunks.
        return DowsingScan.nearest((sx, sy, sz) -> section(level, ores, sx, sy, sz),
            from.getX(), from.getY(), from.getZ(), RADIUS,
            level.getMinSectionY(), level.getMaxSectionY(), MAX_READ);
    }

    static DowsingScan.@Nullable Section section(ServerLevel level, TagKey<Block> ores, int sx, int sy, int sz) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
        if (chunk == null) return null;
        int index = level.getSectionIndexFromSectionY(sy);
        // Section Y outside the chunk's section range gives null, not an exception.
        if (index < 0 || index >= chunk.getSectionsCount()) return null;
        LevelChunkSection section = chunk.getSection(index);
        // An all-air section can hold no ore, so it is reported as absent.
        if (section.hasOnlyAir()) return null;
        return new DowsingScan.Section() {
            @Override
            public boolean mayHold() {
                // A cheap palette check that can say yes for a section without a match, so holds
                // must still be asked per block.
                return section.maybeHas(s -> s.is(ores));
            }

            @Override
            public boolean holds(int x, int y, int z) {
                return section.getBlockState(x, y, z).is(ores);
            }
        };
    }

    static DowsingReading reading(ServerPlayer player, @Nullable BlockPos found) {
        if (found == null) return DowsingReading.NONE;
        // The block centre is measured from the player's feet horizontally and from the eyes
        // vertically.
        double dx = found.getX() + 0.5 - player.getX();
        double dz = found.getZ() + 0.5 - player.getZ();
        double dy = found.getY() + 0.5 - player.getEyeY();
        byte strength = DowsingReading.strength(Math.sqrt(dx * dx + dy * dy + dz * dz));
        // A distance too far for any strength counts as nothing found.
        if (strength == 0) return DowsingReading.NONE;
        return new DowsingReading(bearing(dx, dz), strength);
    }

    // Converts a horizontal offset into a yaw in degrees.
    public static float bearing(double dx, double dz) {
        // Radians to degrees, less 90, so the result uses the same yaw convention as entity
        // rotation, wrapped to [-180, 180).
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 57.295776F) - 90.0F);
    }

    // A reading counts as changed when its strength differs or the yaw
    // turned by at least four degrees.
    private static boolean changed(DowsingReading was, DowsingReading now) {
        return was.strength() != now.strength()
            || Math.abs(Mth.wrapDegrees(was.yaw() - now.yaw())) >= 4.0F;
    }

    // Overlay message on the first reading and whenever the strength changes.
    private static void tell(ServerPlayer player, State state, DowsingTarget target, DowsingReading reading) {
        int was = state.sent.strength();
        int now = reading.strength();
        String key;
        // The first message is always sent, even when nothing is found.
        if (!state.told) {
            key = now == 0 ? "nothing" : "pulls";
        } else if (now == was) {
            return;
        } else if (now == 0) {
            key = "lost";
        } else {
            key = now > was ? "stronger" : "weaker";
        }
        state.told = true;
        player.sendOverlayMessage(Component.translatable(
            "item.melnevex_core.dowsing_rod." + key, target.name(), RADIUS));
    }

    // Only clients that registered the payload channel get readings.
    private static void send(ServerPlayer player, DowsingReading reading) {
        // A player whose connection is gone or whose client lacks the channel is skipped silently.
        if (player.connection != null && player.connection.hasChannel(reading)) {
            PacketDistributor.sendToPlayer(player, reading);
        }
    }

    private static final class State {
        TagKey<Block> ores;
        ServerLevel level;
        BlockPos searchedFrom;
        long searchedAt;
        // null when nothing was found within the radius
        @Nullable BlockPos found;
        /**
         * Starts as NONE so the first real reading always counts as changed.
         */
        DowsingReading sent = DowsingReading.NONE;
        // false until the first overlay message
        boolean told;
    }
}
