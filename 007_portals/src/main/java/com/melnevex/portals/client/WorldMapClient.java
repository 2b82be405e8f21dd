/*
 * Keeps, per dimension, the world map data the server sends to the client, and opens the map
 * screen when its key is pressed. init wires everything up: the key mapping and payload handlers
 * go on the mod bus, and the tick and logout listeners go on the game bus. Map, places and players
 * payloads fill static stores, and the map screen reads them back through map, places and players.
 * show puts a map built on the client in place and blocks later server maps for that dimension.
 * clear empties every store when the player logs out.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WorldMapPayloads;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client half of the world map: the open key, the map payloads, and the maps received
 * so far, kept per dimension.
 */
public final class WorldMapClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Opens the planet map. */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.melnevex_portals.world_map",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYBOARD,
            InputConstants.KEY_Q,
            KeyMapping.Category.GAMEPLAY);

    /**
     * A dimension with no entry has had nothing received; an entry whose map is null means the
     * server reported no map for it.
     */
    private static final Map<Identifier, Held> MAPS = new HashMap<>();
    private static final Map<Identifier, List<WorldMapPayloads.Place>> PLACES = new HashMap<>();
    /**
     * Only one dimension's player markers are held at a time; playersFor names that dimension, and
     * lookups for any other dimension return an empty list.
     */
    private static @Nullable Identifier playersFor;
    private static List<WorldMapPayloads.Marker> players = List.of();

    private static @Nullable Identifier shownForCapture;

    private WorldMapClient() {}

    static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN));
        modBus.addListener(WorldMapClient::registerPayloads);
        NeoForge.EVENT_BUS.addListener(WorldMapClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(WorldMapPayloads.Map.TYPE, (payload, context) -> receive(payload));
        event.register(WorldMapPayloads.Places.TYPE, (payload, context) -> PLACES.put(payload.dimension(), payload.places()));
        event.register(WorldMapPayloads.Players.TYPE, (payload, context) -> {
            playersFor = payload.dimension();
            players = payload.players();
        });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press in this tick; once the first press sets a screen, the
        // remaining presses in the queue open nothing.
        while (OPEN.consumeClick()) {
            // Only opens in the world, never over another screen.
            if (mc.player != null && mc.gui.screen() == null) {
                mc.gui.setScreen(new WorldMapScreen());
            }
        }
    }

    private static void receive(WorldMapPayloads.Map payload) {
        // A map shown from a capture is already in the store; server payloads for it are ignored.
        if (payload.dimension().equals(shownForCapture)) return;

        if (!payload.available()) {
            // Stores a placeholder so the screen can tell that no map exists, as opposed to one
            // that has not arrived yet.
            MAPS.put(payload.dimension(), new Held(payload.dimension(), 0L, null, 0, 0, false));
            return;
        }

        try {
            // The product is taken in long so it cannot wrap; 40000x40000 gives 1.6e9 cells, and
            // times three is 4.8e9, which exceeds Integer.MAX_VALUE and is rejected.
            long total = (long) payload.width() * payload.height();
            if (payload.width() < 0 || payload.height() < 0 || total * 3 > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("the map size " + payload.width() + "x" + payload.height() + " is out of range");
            }
            // The check above guarantees that cells * 3 fits in an int, so this cast and the array
            // sizes below cannot overflow.
            int cells = (int) total;
            // The inflated bytes are three planes of cells bytes each; for a 4x2 map (8 cells),
            // biome takes bytes 0–7, elevation 8–15 and continent 16–23.
            byte[] codes = inflate(payload.packed(), cells * 3);
            byte[] biome = Arrays.copyOfRange(codes, 0, cells);
            byte[] elevation = Arrays.copyOfRange(codes, cells, 2 * cells);
            byte[] continent = Arrays.copyOfRange(codes, 2 * cells, 3 * cells);

            // Server labels carry no fifth field, so each one is built with 0 for it.
            List<PlanetMap.Label> labels = payload.labels().stream()
                    .map(l -> new PlanetMap.Label(l.continent(), l.name(), l.x(), l.y(), 0))
                    .toList();
            PlanetMap map = new PlanetMap(payload.width(), payload.height(), payload.blocksX(), payload.blocksZ(),
                    biome, elevation, continent, labels);
            MAPS.put(payload.dimension(), new Held(payload.dimension(), payload.key(), map,
                    payload.spawnX(), payload.spawnZ(), payload.bands()));
        } catch (DataFormatException | IllegalArgumentException e) {
            LOGGER.warn("Hard Hoof: the world map for {} could not be read", payload.dimension(), e);
        }
    }

    private static byte[] inflate(byte[] packed, int size) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            // The buffer starts at no more than 64 KiB and doubles as needed, capped at size; for
            // size 200000 it grows 65536, 131072, 200000.
            byte[] out = new byte[Math.min(size, 65536)];
            int at = 0;
            while (at < size && !inflater.finished()) {
                if (at == out.length) out = Arrays.copyOf(out, (int) Math.min(size, 2L * out.length));
                int got = inflater.inflate(out, at, out.length - at);
                // A truncated stream returns 0 while asking for more input; without this break the
                // loop would spin forever.
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                at += got;
            }
            // Output shorter than the three planes is rejected rather than read past its end.
            if (at != size) throw new DataFormatException("the map was " + at + " bytes, not " + size);
            return out;
        } finally {
            // Runs on success and on failure, so the inflater's native memory is released either
            // way.
            inflater.end();
        }
    }

    static @Nullable Held map(Identifier dimension) {
        return MAPS.get(dimension);
    }

    static List<WorldMapPayloads.Place> places(Identifier dimension) {
        return PLACES.getOrDefault(dimension, List.of());
    }

    static List<WorldMapPayloads.Marker> players(Identifier dimension) {
        return dimension.equals(playersFor) ? players : List.of();
    }

    /** Shows a map built on the client; server map payloads for that dimension are ignored afterwards. */
    static void show(Identifier dimension, Held map, List<WorldMapPayloads.Place> places,
                     List<WorldMapPayloads.Marker> others) {
        // Once set this is only reset by clear, so server maps for this dimension stay ignored
        // until logout.
        shownForCapture = dimension;
        // Overwrites any map, places and player markers already held for this dimension, including
        // ones the server sent.
        MAPS.put(dimension, map);
        PLACES.put(dimension, places);
        playersFor = dimension;
        players = others;
    }

    private static void clear() {
        MAPS.clear();
        PLACES.clear();
        players = List.of();
        playersFor = null;
        shownForCapture = null;
    }

    /** Everything the client holds for one dimension. {@code map} is null once the planet is known to have none. */
    record Held(
            Identifier dimension,
            long key,
            @Nullable PlanetMap map,
            int spawnX,
            int spawnZ,
            boolean bands
    ) {
        /**
         * False for the placeholder that receive stores when the server reports no map.
         */
        boolean available() { return map != null; }
    }
}
