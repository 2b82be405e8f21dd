package com.melnevex.portals.map;

import com.melnevex.core.team.Teams;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The server side of the world map: renders each planet's map once and sends it packed to the
 * players who open the map, keeps the named places players pin on it (a few each, a cap per
 * dimension), and streams the positions of the players in the viewer's world while the map is open,
 * a player in a team to its team mates only.
 */
public final class WorldMapService {

    /** Pixels on the long side of a sent map. */
    private static final int MAP_PIXELS = 512;
    /** How often open maps get fresh player markers. */
    private static final int PLAYER_INTERVAL = 10;

    /** Rendered maps by dimension, with the key the client compares against. */
    private final Map<Identifier, WorldMapPayloads.Map> maps = new HashMap<>();
    /** Pinned places by dimension, in the order they were added. */
    private final Map<Identifier, LinkedHashMap<Integer, WorldMapPayloads.Place>> places = new HashMap<>();
    /** Players with the map open, and the dimension they opened it in. */
    private final Map<UUID, Identifier> viewers = new HashMap<>();
    /** Viewers whose markers must be sent on the next tick, whatever the interval. */
    private final Set<UUID> stale = new HashSet<>();
    /**
     * Place ids come from one counter shared by every dimension, so an id names one pin anywhere.
     * That lets forget search all dimensions by id alone. The first id is 1, the smallest the
     * forget argument accepts.
     */
    private int nextPlace = 1;
    /**
     * Counts server ticks so that markers go out every PLAYER_INTERVAL ticks.
     */
    private long ticks;

    public void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(WorldMapPayloads.Map.TYPE, WorldMapPayloads.Map.STREAM_CODEC);
        registrar.playToClient(WorldMapPayloads.Places.TYPE, WorldMapPayloads.Places.STREAM_CODEC);
        registrar.playToClient(WorldMapPayloads.Players.TYPE, WorldMapPayloads.Players.STREAM_CODEC);
        registrar.playToServer(WorldMapPayloads.Request.TYPE, WorldMapPayloads.Request.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The handlers run their work on the server thread, so the plain maps and
                        // sets here are only touched from one thread.
                        context.enqueueWork(() -> request(player, payload));
                    }
                });
        registrar.playToServer(WorldMapPayloads.Edit.TYPE, WorldMapPayloads.Edit.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        context.enqueueWork(() -> edit(player, payload));
                    }
                });
    }

    /** {@code /worldmap places} lists the pins of your world; operators may {@code forget <id>} one. */
    public void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("worldmap")
                .then(Commands.literal("places").executes(context -> listPlaces(context.getSource())))
                .then(Commands.literal("forget")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(context -> forget(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "id"))))));
    }

    /** Team changes alter who is shown to whom, so every open map is refreshed. */
    public void teamsChanged() {
        // Marking every viewer stale makes the next tick send markers to all of them, whatever the
        // interval.
        stale.addAll(viewers.keySet());
    }

    public void tick(MinecraftServer server) {
        ticks++;
        // With PLAYER_INTERVAL 10, markers go out on ticks 10, 20, 30 and so on. A tick in between
        // sends only when a viewer is stale.
        if (viewers.isEmpty() || (ticks % PLAYER_INTERVAL != 0 && stale.isEmpty())) {
            return;
        }
        // The loop works on a copy, because it removes viewers from the map while walking it.
        for (Map.Entry<UUID, Identifier> viewer : new ArrayList<>(viewers.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(viewer.getKey());
            if (player == null) {
                viewers.remove(viewer.getKey());
                continue;
            }
            Identifier here = player.level().dimension().identifier();
            if (!here.equals(viewer.getValue())) {
                // The viewer changed worlds with the map open: send the new world's map.
                viewers.put(viewer.getKey(), here);
                // Passing 0 as the known key treats the viewer as holding no map of the new world.
                sendMap(player, 0L);
                sendPlaces(player);
            }
            PacketDistributor.sendToPlayer(player, new WorldMapPayloads.Players(here, markers(player)));
        }
        // Cleared only after every viewer has been sent its markers on this tick.
        stale.clear();
    }

    public void login(ServerPlayer player) {
        // A player who has just joined has no map open, so any entry left for this UUID is
        // dropped.
        viewers.remove(player.getUUID());
    }

    public void logout(ServerPlayer player) {
        viewers.remove(player.getUUID());
        stale.remove(player.getUUID());
    }

    /** Forgets everything held for a server that stopped. */
    public void reset() {
        maps.clear();
        places.clear();
        viewers.clear();
        stale.clear();
        nextPlace = 1;
        ticks = 0;
    }

    // ---- requests --------------------------------------------------------------------------

    void request(ServerPlayer player, WorldMapPayloads.Request request) {
        if (!request.open()) {
            viewers.remove(player.getUUID());
            return;
        }
        Identifier here = player.level().dimension().identifier();
        viewers.put(player.getUUID(), here);
        sendMap(player, request.known());
        sendPlaces(player);
        // The new viewer gets markers on the next tick instead of waiting up to a whole interval.
        stale.add(player.getUUID());
    }

    void edit(ServerPlayer player, WorldMapPayloads.Edit edit) {
        Identifier here = player.level().dimension().identifier();
        LinkedHashMap<Integer, WorldMapPayloads.Place> pins = places.computeIfAbsent(here, key -> new LinkedHashMap<>());
        // A remove id of 0 or more asks to remove that pin. A negative one asks to add a pin.
        if (edit.remove() >= 0) {
            WorldMapPayloads.Place pin = pins.get(edit.remove());
            // Only the owner, or an operator, removes a pin.
            if (pin == null || (!pin.owner().equals(player.getUUID())
                    && !player.createCommandSourceStack().hasPermission(Commands.LEVEL_GAMEMASTERS))) {
                return;
            }
            pins.remove(edit.remove());
        } else {
            // The name is stripped before it is checked, so a name of only spaces counts as empty
            // and is refused.
            String name = edit.name().strip();
            if (name.isEmpty() || name.length() > WorldMapPayloads.MAX_NAME
                    || pins.size() >= WorldMapPayloads.MAX_PLACES) {
                return;
            }
            // The per-player cap counts only this player's pins in this dimension.
            long mine = pins.values().stream().filter(pin -> pin.owner().equals(player.getUUID())).count();
            if (mine >= WorldMapPayloads.MAX_PLACES_EACH) {
                return;
            }
            int id = nextPlace++;
            pins.put(id, new WorldMapPayloads.Place(id, name, edit.x(), edit.z(), player.getUUID(),
                    player.getGameProfile().name()));
        }
        // Everyone looking at this world's map sees the change.
        for (Map.Entry<UUID, Identifier> viewer : viewers.entrySet()) {
            ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(viewer.getKey());
            // Viewers looking at another dimension's map are skipped. The editor gets the new list
            // too if they have the map open here.
            if (other != null && viewer.getValue().equals(here)) {
                sendPlaces(other);
            }
        }
    }

    private void sendMap(ServerPlayer player, long known) {
        ServerLevel level = player.level();
        // Each dimension's map is rendered once, on its first request, and kept until reset.
        WorldMapPayloads.Map map = maps.computeIfAbsent(level.dimension().identifier(), id -> render(level));
        // A client already holding this map is not sent it again.
        if (map.available() && map.key() == known) {
            return;
        }
        PacketDistributor.sendToPlayer(player, map);
    }

    private void sendPlaces(ServerPlayer player) {
        Identifier here = player.level().dimension().identifier();
        // getOrDefault leaves no entry behind for a dimension without pins.
        List<WorldMapPayloads.Place> pins = new ArrayList<>(places.getOrDefault(here, new LinkedHashMap<>()).values());
        PacketDistributor.sendToPlayer(player, new WorldMapPayloads.Places(here, pins));
    }

    /** The players shown on a viewer's map: everyone else in the same world but those in a team they don't share. */
    private static List<WorldMapPayloads.Marker> markers(ServerPlayer viewer) {
        List<WorldMapPayloads.Marker> out = new ArrayList<>();
        Teams teams = Teams.get(viewer.level().getServer());
        for (ServerPlayer other : viewer.level().players()) {
            // Shown: anyone else who is not a spectator and is either in no team or shares a team
            // with the viewer.
            if (other != viewer && !other.isSpectator() && (teams.teamsOf(other.getUUID()).isEmpty()
                    || teams.shareTeam(viewer.getUUID(), other.getUUID()))) {
                out.add(new WorldMapPayloads.Marker(other.getUUID(), other.getGameProfile().name(),
                        Mth.floor(other.getX()), Mth.floor(other.getZ()), other.getYRot()));
            }
        }
        return out;
    }

    /** The packed map of a level; a level that is no planet gets an empty (unavailable) map. */
    static WorldMapPayloads.Map render(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        if (planet.isEmpty()) {
            // Key 0 and no pixels, marked unavailable.
            return new WorldMapPayloads.Map(id, 0L, 0, 0, 0, 0, new byte[0], List.of(), 0, 0, false);
        }
        PlanetModel model = planet.get().model();
        return pack(id, model, PlanetMap.render(model, MAP_PIXELS));
    }

    static WorldMapPayloads.Map pack(Identifier id, PlanetModel model, PlanetMap map) {
        int cells = map.width * map.height;
        // Three planes of width × height bytes, one after another: biome, elevation, continent. A
        // 512 × 256 map gives 131072 cells and 393216 bytes.
        byte[] planes = new byte[cells * 3];
        System.arraycopy(map.biome, 0, planes, 0, cells);
        System.arraycopy(map.elevation, 0, planes, cells, cells);
        System.arraycopy(map.continent, 0, planes, 2 * cells, cells);
        List<WorldMapPayloads.Label> labels = new ArrayList<>();
        for (PlanetMap.Label label : map.labels) {
            labels.add(new WorldMapPayloads.Label(label.name(), label.x(), label.y(), label.continent()));
        }
        int[] arrival = model.arrival();
        // The key changes whenever the planet does, so clients can keep a map across openings.
        long key = model.settings().hashCode() * 31L + model.settings().seed();
        return new WorldMapPayloads.Map(id, key, map.width, map.height, map.blocksX, map.blocksZ,
                deflate(planes), labels, arrival[0], arrival[2], model.settings().climate().bands());
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(data);
            deflater.finish();
            // The buffer starts at a quarter of the input, at least 64 bytes, and grows if the
            // output is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4));
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                // deflate returns how many bytes it filled, which may be 0. The loop runs until
                // all input is compressed.
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            // Frees the deflater's native memory, even when compressing fails.
            deflater.end();
        }
    }

    // ---- commands --------------------------------------------------------------------------

    private int listPlaces(CommandSourceStack source) {
        Identifier here = source.getLevel().dimension().identifier();
        List<WorldMapPayloads.Place> pins = new ArrayList<>(places.getOrDefault(here, new LinkedHashMap<>()).values());
        StringBuilder out = new StringBuilder(pins.size() + " place(s) in " + here);
        for (WorldMapPayloads.Place pin : pins) {
            out.append("\n #").append(pin.id()).append(' ').append(pin.name()).append(" at ")
                    .append(pin.x()).append(", ").append(pin.z()).append(" by ").append(pin.ownerName());
        }
        String text = out.toString();
        source.sendSuccess(() -> Component.literal(text), false);
        // The command's result is the number of pins listed.
        return pins.size();
    }

    private int forget(CommandSourceStack source, int id) {
        // Ids are unique across dimensions, so the first match is the only one.
        for (LinkedHashMap<Integer, WorldMapPayloads.Place> pins : places.values()) {
            if (pins.remove(id) != null) {
                source.sendSuccess(() -> Component.literal("Forgot place #" + id), true);
                return 1;
            }
        }
        source.sendFailure(Component.literal("No place #" + id));
        return 0;
    }
}
