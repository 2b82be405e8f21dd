/*
 * Static holder that lets command code reach the dimension manager and portal protocol after they
 * are installed at startup. The sync methods build one dimension list, made of catalog entries
 * plus any other loaded worlds, and push it with every stored portal through protocol.syncAll.
 * Before install has run, the sync methods silently do nothing, while manager() throws. The client
 * diagnostics supplier starts as a fixed message, so callers get text even when no client installs
 * one.
 */
package com.melnevex.portals.command;

import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.net.PortalProtocol;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/// Late-bound access from commands to the installed services.
public final class PortalCommandHooks {
    /**
     * Both stay null until install runs; install must come before any command that calls manager()
     * or expects a sync to be sent.
     */
    private static RuntimeDimensionManager manager;
    private static PortalProtocol protocol;
    private static Supplier<String> clientDiagnostics =
            () -> "Portal render diagnostics are client-only.";

    private PortalCommandHooks() {
    }

    public static void install(
            final RuntimeDimensionManager dimensionManager,
            final PortalProtocol portalProtocol
    ) {
        manager = dimensionManager;
        protocol = portalProtocol;
    }

    public static void installClientDiagnostics(final Supplier<String> diagnostics) {
        // Rejecting null here lets clientDiagnostics() call get without a check.
        clientDiagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    public static String clientDiagnostics() {
        return clientDiagnostics.get();
    }

    public static RuntimeDimensionManager manager() {
        // Fails fast with a clear message instead of letting a null manager reach command code.
        if (manager == null) {
            throw new IllegalStateException("MelneVex portals: the dimension manager was not installed");
        }
        return manager;
    }

    /// Replace every client's dimension and portal mirror from authoritative state.
    public static void syncToEveryone(final MinecraftServer server) {
        if (protocol == null) {
            return;
        }
        // computeIfAbsent creates empty portal data when none is stored, so a sync on a fresh
        // world still sends a valid, empty mirror.
        final var data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The dimension list is built once and shared by every player's sync in this loop.
        final List<DimensionDefinition> dimensions = dimensionsForSync(server, data);
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            protocol.syncAll(player, dimensions, data.portals().all());
        }
    }

    /// Send the complete authoritative mirror to one player.
    public static void syncToPlayer(final ServerPlayer player) {
        if (protocol == null) {
            return;
        }
        final var server = player.level().getServer();
        // With no server attached to the player's level, nothing is sent.
        if (server == null) {
            return;
        }
        final var data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        protocol.syncAll(player, dimensionsForSync(server, data), data.portals().all());
    }

    /// The catalog's dimensions in creation order, followed by every other loaded
    /// world, which is adopted with transient ordinals starting at the catalog's
    /// next ordinal.
    private static List<DimensionDefinition> dimensionsForSync(
            final MinecraftServer server,
            final PortalWorldData data
    ) {
        // The catalog's own entries seed the list, and their level keys go into known so loaded
        // worlds already in the catalog are not listed twice.
        final java.util.ArrayList<DimensionDefinition> dimensions =
                new java.util.ArrayList<>(data.catalog().byCreationOrder());
        final java.util.HashSet<ResourceKey<Level>> known = new java.util.HashSet<>();
        dimensions.forEach(definition -> known.add(definition.levelKey()));
        // Adopted worlds are numbered upward from the value peekOrdinal returns: if it returns 5
        // and two uncatalogued worlds are loaded, they get 5 and 6.
        int transientOrdinal = data.catalog().peekOrdinal();
        for (final var entry : server.forgeGetWorldMap().entrySet()) {
            // known.add returns false for keys already seen, so only worlds missing from the
            // catalog are adopted.
            if (known.add(entry.getKey())) {
                // A world whose dimension type holder has no key makes orElseThrow abort the whole
                // sync with an exception.
                final var type = entry.getValue()
                        .dimensionTypeRegistration()
                        .unwrapKey()
                        .orElseThrow();
                dimensions.add(DimensionDefinition.adoptExisting(
                        entry.getKey().identifier(),
                        type,
                        transientOrdinal++
                ));
            }
        }
        return List.copyOf(dimensions);
    }
}
