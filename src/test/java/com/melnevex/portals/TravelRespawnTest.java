/*
 * Runs the travel mixin's respawn handlers by reflection, in the order vanilla's respawn handler
 * reaches them. The runtime first captures the live world, then a level for the destination that
 * has its own renderer and extractor. After `PortalTravel.begin` arms that destination, a respawn
 * into it must return the retained level rather than build one. The player must leave the old
 * world, and exactly one player-loaded packet must go out. A respawn into a dimension nothing
 * armed must build a new level and send no such packet. The `finally` block puts the shared client
 * fields and the player back, then hands the runtime an empty descriptor list.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalTravel;
import com.melnevex.portals.client.PortalWorldRuntime;
import com.melnevex.portals.mixin.TravelRespawnMixin;
import com.melnevex.portals.net.PortalTravelBeginPayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Vanilla's respawn handling as the travel mixin hooks it: a respawn into the armed destination switches to its prepared world. */
class TravelRespawnTest {

    @Test
    void aRespawnIntoTheArmedDestinationSwitchesToItsPreparedWorld() throws Exception {
        Launcher launcher = Launcher.start(true);
        Minecraft mc = Minecraft.getInstance();
        PortalWorldRuntime runtime = PortalClient.runtime();
        ClientLevel left = mc.level;
        LocalPlayer player = mc.player;
        LevelRenderer renderer = mc.levelRenderer;
        LevelExtractor extractor = mc.levelExtractor;
        // Key of the destination; the armed travel, the retained level and the first respawn all
        // use it.
        ResourceKey<Level> there = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(MelneVexPortals.MOD_ID, "travel_test"));
        // The world behind the doorway, retained with a renderer of its own and ready at revision 7.
        runtime.captureActive();
        // While this level sits in `mc.level` with a new renderer and extractor, the second
        // `captureActive` call retains it as the world for `there`.
        ClientLevel prepared = new ClientLevel(there);
        mc.level = prepared;
        mc.levelRenderer = new LevelRenderer();
        mc.levelExtractor = new LevelExtractor();
        runtime.captureActive();
        // The original world and its renderer come back, so the respawn below starts from the
        // world being left.
        mc.level = left;
        mc.levelRenderer = renderer;
        mc.levelExtractor = extractor;
        // The 7 here matches the revision passed to `begin` below, and the test relies on the two
        // being equal.
        runtime.get(there).readyRevision = 7;
        // Baseline for the cumulative count of player-loaded packets; later checks compare against
        // it.
        long loaded = loadedPackets();
        try {
            // Arms travel to `there` at revision 7.
            PortalTravel.begin(new PortalTravelBeginPayload(1, Identifier.parse("melnevex_portals:a"),
                    Identifier.parse("melnevex_portals:b"), there, 7));
            // The handler must hand back the very instance captured above, not a copy.
            assertSame(prepared, respawn(there));
            assertSame(prepared, mc.level);
            assertNull(left.getEntity(player.getId()), "the player stayed in the world it left");
            assertFalse(runtime.isReusing());
            // The armed respawn adds exactly one player-loaded packet.
            assertEquals(loaded + 1, loadedPackets());

            // A respawn nothing armed builds its world anew and leaves the server to the loading screen.
            ClientLevel fresh = respawn(Level.OVERWORLD);
            assertNotSame(left, fresh);
            assertEquals(loaded + 1, loadedPackets());
        } finally {
            mc.level = left;
            // The connection's level is reset as well as `mc.level`, so later tests see one
            // consistent world.
            mc.getConnection().level = left;
            mc.levelRenderer = renderer;
            mc.levelExtractor = extractor;
            // Re-adds the player only when the respawn removed it, so the entity is never added
            // twice.
            if (left.getEntity(player.getId()) == null) left.addEntity(player);
            runtime.describe(new RemoteDimensionDescriptorPayload(0, List.of()));
        }
    }

    /** The respawn handler's steps in vanilla's order: the packet arrives, the level is built, the client switches to it, the handler ends. */
    private static ClientLevel respawn(ResourceKey<Level> dimension) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Both hooks that bracket the handler get the same packet and the same callback.
        ClientboundRespawnPacket packet = new ClientboundRespawnPacket(new CommonPlayerSpawnInfo(dimension, 0), (byte) 0);
        // The second argument makes the callback non-cancellable.
        CallbackInfo callback = new CallbackInfo("handleRespawn", false);
        hook("melnevex$beforeRespawn", packet, callback);
        // Passes the arguments the handler receives for building a `ClientLevel`. It returns
        // either a retained level or one it built.
        ClientLevel level = (ClientLevel) hook("melnevex$chooseLevel", mc.getConnection(),
                new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false), dimension, null, 8, 8,
                mc.levelExtractor, false, 0L, 63, null);
        // Stands in for the wrapped level switch: `args[0]` is the `Minecraft` receiver and
        // `args[1]` the level, so only `mc.level` changes.
        Operation<Void> setLevel = args -> {
            mc.level = (ClientLevel) args[1];
            return null;
        };
        hook("melnevex$installPreparedLevel", mc, level, setLevel);
        hook("melnevex$complete", packet, callback);
        return level;
    }

    /**
     * Takes the first declared method with the given name, so handler names in the mixin must not
     * be overloaded.
     */
    private static Object hook(String name, Object... args) throws Exception {
        Method handler = Arrays.stream(TravelRespawnMixin.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        // Allows calling handlers the mixin declares non-public.
        handler.setAccessible(true);
        // Each call runs on a fresh instance of an empty anonymous subclass of the mixin.
        return handler.invoke(new TravelRespawnMixin() {}, args);
    }

    /**
     * Counts every `ServerboundPlayerLoadedPacket` the connection has recorded, so the result only
     * grows during a test.
     */
    private static long loadedPackets() {
        return Minecraft.getInstance().getConnection().sentPackets().stream().filter(ServerboundPlayerLoadedPacket.class::isInstance).count();
    }
}
