/*
 * Builds a Brigadier command tree and registers it once per RegisterCommandsEvent; the whole tree
 * is gated at its root to gamemaster permission. Each subcommand parses its arguments and calls a
 * private handler. The handlers read the saved PortalWorldData through the server's data storage
 * and act through the dimension manager, PlanetWorlds or LazyDimensions. After a change that
 * succeeds, they call syncToEveryone and then report. World and portal arguments go through id(),
 * which fills in this mod's namespace for a bare path. Handlers return 0 after a failure message
 * and 1 on success, except list, which returns the dimension count.
 */
package com.melnevex.portals.command;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.LazyDimensions;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The server's {@code /hardhoofportals} tree, for operators: make, list and delete runtime
 * dimensions and planets, open and close doorways, link them, and watch the lazy loader.
 *
 * <pre>
 * /hardhoofportals list
 * /hardhoofportals create &lt;name&gt; flat|noise|void
 * /hardhoofportals planet &lt;name&gt; [size] [terrain] [climate] [ocean]
 * /hardhoofportals delete &lt;world&gt;
 * /hardhoofportals open &lt;world&gt;          a doorway in front of you into the world
 * /hardhoofportals close &lt;portal&gt;        removes a doorway and its partner
 * /hardhoofportals link &lt;a&gt; &lt;b&gt; | unlink &lt;portal&gt;
 * /hardhoofportals go &lt;world&gt;            to the world's arrival point
 * /hardhoofportals dims [idle &lt;ticks&gt; | hold &lt;world&gt; | release &lt;world&gt;]
 * </pre>
 */
public final class PortalCommands {

    /** The dimension type runtime dimensions get: the overworld's, with sky, weather and day. */
    public static final ResourceKey<DimensionType> DEFAULT_TYPE =
            ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld"));

    /**
     * Used both as the namespace of dimensions made by create and as the default namespace for
     * bare ids typed in arguments.
     */
    private static final String NAMESPACE = "melnevex_portals";

    private PortalCommands() {
    }

    /**
     * Every child is attached to root before the single dispatcher registration at the end, so the
     * root's requires check covers all subcommands.
     */
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("hardhoofportals")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS));
        root.then(Commands.literal("list").executes(context -> list(context.getSource())));
        root.then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                        .then(Commands.literal("flat").executes(context -> create(context, GeneratorSpec.Kind.FLAT)))
                        .then(Commands.literal("noise").executes(context -> create(context, GeneratorSpec.Kind.NOISE)))
                        .then(Commands.literal("void").executes(context -> create(context, GeneratorSpec.Kind.VOID)))));
        // The optional planet arguments are positional, and each shorter form fills the rest with
        // 64, hills, planet and 55; for example, planet moon 32 gives size 32, hills, planet, 55.
        // Giving a climate therefore requires a size and a terrain too. Size is bounded to
        // 1..MAX_SIZE and ocean to 0..100 by the argument types themselves.
        root.then(Commands.literal("planet")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> planet(context, 64, "hills", "planet", 55))
                        .then(Commands.argument("size", IntegerArgumentType.integer(1, PlanetSettings.MAX_SIZE))
                                .executes(context -> planet(context, IntegerArgumentType.getInteger(context, "size"),
                                        "hills", "planet", 55))
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                        .executes(context -> planet(context, IntegerArgumentType.getInteger(context, "size"),
                                                StringArgumentType.getString(context, "terrain"), "planet", 55))
                                        .then(Commands.argument("climate", StringArgumentType.word())
                                                .executes(context -> planet(context,
                                                        IntegerArgumentType.getInteger(context, "size"),
                                                        StringArgumentType.getString(context, "terrain"),
                                                        StringArgumentType.getString(context, "climate"), 55))
                                                .then(Commands.argument("ocean", IntegerArgumentType.integer(0, 100))
                                                        .executes(context -> planet(context,
                                                                IntegerArgumentType.getInteger(context, "size"),
                                                                StringArgumentType.getString(context, "terrain"),
                                                                StringArgumentType.getString(context, "climate"),
                                                                IntegerArgumentType.getInteger(context, "ocean")))))))));
        // greedyString takes the rest of the line, so a world argument must always be the last
        // one; a bare path such as mars_3 is enough.
        root.then(Commands.literal("delete")
                .then(Commands.argument("world", StringArgumentType.greedyString())
                        .executes(context -> delete(context.getSource(), world(context)))));
        root.then(Commands.literal("open")
                .then(Commands.argument("world", StringArgumentType.greedyString())
                        .executes(context -> open(context.getSource(), world(context)))));
        root.then(Commands.literal("close")
                .then(Commands.argument("portal", StringArgumentType.greedyString())
                        .executes(context -> close(context.getSource(), id(context, "portal")))));
        // Two ids follow each other here, so Brigadier's string() is used instead of greedyString;
        // unquoted strings cannot hold ':', so a full namespaced id must be quoted, while a bare
        // path needs no quotes.
        root.then(Commands.literal("link")
                .then(Commands.argument("first", StringArgumentType.string())
                        .then(Commands.argument("second", StringArgumentType.string())
                                .executes(context -> link(context.getSource(), id(context, "first"), id(context, "second"))))));
        root.then(Commands.literal("unlink")
                .then(Commands.argument("portal", StringArgumentType.greedyString())
                        .executes(context -> unlink(context.getSource(), id(context, "portal")))));
        root.then(Commands.literal("go")
                .then(Commands.argument("world", StringArgumentType.greedyString())
                        .executes(context -> go(context.getSource(), world(context)))));
        // dims alone prints the lazy loader's status; idle takes a tick count of at least 0, and
        // hold and release share one handler, told apart by the boolean.
        root.then(Commands.literal("dims")
                .executes(context -> dims(context.getSource()))
                .then(Commands.literal("idle")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(0))
                                .executes(context -> idle(context.getSource(), IntegerArgumentType.getInteger(context, "ticks")))))
                .then(Commands.literal("hold")
                        .then(Commands.argument("world", StringArgumentType.greedyString())
                                .executes(context -> hold(context.getSource(), world(context), true))))
                .then(Commands.literal("release")
                        .then(Commands.argument("world", StringArgumentType.greedyString())
                                .executes(context -> hold(context.getSource(), world(context), false)))));
        event.getDispatcher().register(root);
    }

    // ---- dimensions ------------------------------------------------------------------------

    private static int list(CommandSourceStack source) {
        // data() creates the saved data on first use, so list works even before any dimension was
        // made.
        PortalWorldData data = data(source.getServer());
        StringBuilder out = new StringBuilder();
        out.append(data.catalog().size()).append(" dimension(s), ").append(data.portals().size()).append(" portal(s)");
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            // A dimension counts as loaded when the server currently has a level for its key;
            // getLevel gives null otherwise.
            boolean loaded = source.getServer().getLevel(definition.levelKey()) != null;
            out.append("\n ").append(definition.id()).append(" [").append(definition.generator().kind()
                    .name().toLowerCase(Locale.ROOT)).append(loaded ? ", loaded" : ", unloaded").append(']');
        }
        // Each portal line shows its dimension, then either its link target or (unlinked), plus
        // (closed) when the endpoint is not open.
        for (PortalEndpoint endpoint : data.portals().all()) {
            out.append("\n ").append(endpoint.id()).append(" in ").append(endpoint.dimension().identifier())
                    .append(endpoint.link().map(link -> " -> " + link).orElse(" (unlinked)"))
                    .append(endpoint.open() ? "" : " (closed)");
        }
        String text = out.toString();
        source.sendSuccess(() -> Component.literal(text), false);
        // The result is the number of cataloged dimensions, so three dimensions make the command
        // return 3.
        return data.catalog().size();
    }

    private static int create(CommandContext<CommandSourceStack> context, GeneratorSpec.Kind kind) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        PortalWorldData data = data(server);
        // Lowercased because identifier paths reject capitals, so Mars becomes mars.
        String name = StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT);
        // The ordinal is allocated before the id is built and becomes part of it; name mars with
        // ordinal 3 gives melnevex_portals:mars_3.
        int ordinal = data.catalog().allocateOrdinal();
        Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE, name + "_" + ordinal);
        // The world seed XORed with the id's hash gives each dimension its own seed; the same
        // world seed and the same id always give the same result.
        long seed = server.getWorldGenSettings().options().seed() ^ id.hashCode();
        // VOID is reached through default, and register only ever passes FLAT, NOISE or VOID.
        GeneratorSpec spec = switch (kind) {
            case FLAT -> GeneratorSpec.flat(seed);
            case NOISE -> GeneratorSpec.noise(seed, Optional.empty());
            default -> GeneratorSpec.voidWorld(seed);
        };
        // An empty result means the manager could not build or record the level; the details are
        // left to the server log.
        Optional<ServerLevel> made = PortalCommandHooks.manager().createAndRecord(server,
                new DimensionDefinition(id, DEFAULT_TYPE, spec, ordinal));
        if (made.isEmpty()) {
            source.sendFailure(Component.literal("Could not create " + id + "; see the server log"));
            return 0;
        }
        PortalCommandHooks.syncToEveryone(server);
        // The true flag also broadcasts the success line to other operators and the log.
        source.sendSuccess(() -> Component.literal("Created " + id), true);
        return 1;
    }

    private static int planet(CommandContext<CommandSourceStack> context, int size, String terrain, String climate, int ocean) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "name");
        // The size argument is bounded to 1..MAX_SIZE, so only the terrain or climate can be unknown.
        Optional<PlanetSettings> planet = PlanetWorlds.settings(
                new WorldMaker.Request(name, size, terrain, climate, ocean, 0L));
        // The failure lists every known terrain and climate so the operator can retry with a valid
        // word.
        if (planet.isEmpty()) {
            source.sendFailure(Component.literal("Unknown terrain or climate; terrains: "
                    + new PlanetWorlds().terrains() + ", climates: " + new PlanetWorlds().climates()));
            return 0;
        }
        PlanetSettings settings = planet.get();
        // The planet name is passed as typed, and PlanetWorlds decides the final dimension id.
        Optional<ServerLevel> made = PlanetWorlds.create(source.getServer(), name, settings);
        if (made.isEmpty()) {
            source.sendFailure(Component.literal("Could not make the planet; see the server log"));
            return 0;
        }
        PortalCommandHooks.syncToEveryone(source.getServer());
        // The id in the report is read from the level that was made, not built from the typed
        // name.
        Identifier id = made.get().dimension().identifier();
        // Example report: Made planet followed by the id, then (64x64 chunks, hills, planet, 55%
        // sea); terrain and climate come from the resolved settings.
        source.sendSuccess(() -> Component.literal("Made planet " + id + " (" + size + "x" + size + " chunks, "
                + settings.terrain().id() + ", " + settings.climate().id() + ", " + ocean + "% sea)"), true);
        return 1;
    }

    private static int delete(CommandSourceStack source, Identifier world) {
        // A present Optional carries the reason the manager refused; an empty one means the
        // dimension was deleted.
        Optional<String> refusal = PortalCommandHooks.manager().delete(source.getServer(), world);
        if (refusal.isPresent()) {
            source.sendFailure(Component.literal("Not deleted: " + refusal.get()));
            return 0;
        }
        // Clears any hold the lazy loader kept for the deleted world's key, so the key is not kept
        // after the dimension is gone.
        LazyDimensions.get().hold(RuntimeDimensionManager.levelKey(world), false);
        PortalCommandHooks.syncToEveryone(source.getServer());
        source.sendSuccess(() -> Component.literal("Deleted " + world + " (its save folder stays on disk)"), true);
        return 1;
    }

    // ---- doorways --------------------------------------------------------------------------

    /**
     * A doorway a few blocks in front of the player, facing them, linked to a new doorway at the
     * world's arrival point (on a platform for worlds without ground there).
     */
    private static int open(CommandSourceStack source, Identifier world) throws CommandSyntaxException {
        // Throws for a source that is not a player, such as the console, and Brigadier reports
        // this as a command failure.
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();
        PortalWorldData data = data(server);
        // Only worlds in the catalog can get a doorway; vanilla dimensions are refused here.
        Optional<DimensionDefinition> definition = data.catalog().get(world);
        if (definition.isEmpty()) {
            source.sendFailure(Component.literal(world + " is not in the catalog"));
            return 0;
        }
        // Loads the far level if it is not loaded yet; an empty result ends the command before
        // anything is built.
        Optional<ServerLevel> far = PortalCommandHooks.manager().ensureLoaded(server, definition.get());
        if (far.isEmpty()) {
            source.sendFailure(Component.literal(world + " could not be loaded"));
            return 0;
        }
        ServerLevel here = player.level();
        Direction look = player.getDirection();
        BlockPos feet = player.blockPosition();
        BlockPos bottom = null;
        // Candidates are tried in the order sourceCandidates gives them, and the first one whose
        // clearance cells are all air wins.
        for (BlockPos candidate : PortalSetupPlacement.sourceCandidates(feet, look)) {
            // Clearance is checked for the facing the frame will actually get, look.getOpposite().
            if (clear(here, PortalSetupPlacement.clearanceCells(candidate, look.getOpposite()))) {
                bottom = candidate;
                break;
            }
        }
        if (bottom == null) {
            source.sendFailure(Component.literal("No room for a doorway in front of you"));
            return 0;
        }
        // The near doorway faces the player; the far one faces the same way, so walking through
        // keeps walking forward.
        Direction facing = look.getOpposite();
        BlockPos farBottom = arrival(far.get(), definition.get());
        // Non-planet worlds get a stone platform at the destination, filling only air cells so
        // existing blocks stay; planets are left as generated.
        if (definition.get().generator().kind() != GeneratorSpec.Kind.PLANET) {
            for (BlockPos cell : PortalSetupPlacement.destinationPlatformCells()) {
                if (far.get().getBlockState(cell).isAir()) {
                    far.get().setBlockAndUpdate(cell, Blocks.STONE.defaultBlockState());
                }
            }
        }
        // Both frames share the same width, height and facing, so they are the same size on either
        // side.
        PortalFrame nearFrame = PortalFrames.uprightAt(bottom, facing,
                PortalSetupPlacement.PORTAL_WIDTH, PortalSetupPlacement.PORTAL_HEIGHT);
        PortalFrame farFrame = PortalFrames.uprightAt(farBottom, facing,
                PortalSetupPlacement.PORTAL_WIDTH, PortalSetupPlacement.PORTAL_HEIGHT);
        // linkPair returns the near endpoint first and the far one second.
        PortalEndpoint[] pair = PlanetWorlds.linkPair(data, here.dimension(), nearFrame, far.get().dimension(), farFrame);
        PortalEndpoint near = pair[0];
        PortalEndpoint there = pair[1];
        PortalCommandHooks.syncToEveryone(server);
        // bottom is reassigned in the loop, so it is copied to an effectively final local that the
        // message lambda can capture.
        BlockPos at = bottom;
        source.sendSuccess(() -> Component.literal("Opened " + near.id() + " at " + at.toShortString()
                + " into " + world + " (" + there.id() + ")"), true);
        return 1;
    }

    private static int close(CommandSourceStack source, Identifier portal) {
        // The outer Optional is empty when the id is not a portal; the inner one is empty when the
        // portal had no partner to remove.
        Optional<Optional<PortalEndpoint>> closed = PlanetWorlds.removePair(source.getServer(), portal);
        if (closed.isEmpty()) {
            source.sendFailure(Component.literal(portal + " is not a portal"));
            return 0;
        }
        Optional<PortalEndpoint> partner = closed.get();
        source.sendSuccess(() -> Component.literal("Closed " + portal
                + partner.map(far -> " and " + far.id()).orElse("")), true);
        return 1;
    }

    private static int link(CommandSourceStack source, Identifier first, Identifier second) {
        PortalWorldData data = data(source.getServer());
        // link reports false when the pair cannot be linked, and then nothing is saved or synced.
        if (!data.portals().link(first, second)) {
            source.sendFailure(Component.literal("Cannot link " + first + " and " + second));
            return 0;
        }
        // touch is called only after a change succeeds, as in unlink.
        data.touch();
        PortalCommandHooks.syncToEveryone(source.getServer());
        source.sendSuccess(() -> Component.literal("Linked " + first + " and " + second), true);
        return 1;
    }

    private static int unlink(CommandSourceStack source, Identifier portal) {
        PortalWorldData data = data(source.getServer());
        // The portal's existence is checked first because the return of unlink is not used.
        if (data.portals().get(portal).isEmpty()) {
            source.sendFailure(Component.literal(portal + " is not a portal"));
            return 0;
        }
        data.portals().unlink(portal);
        data.touch();
        PortalCommandHooks.syncToEveryone(source.getServer());
        source.sendSuccess(() -> Component.literal("Unlinked " + portal), true);
        return 1;
    }

    private static int go(CommandSourceStack source, Identifier world) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();
        Optional<DimensionDefinition> definition = data(server).catalog().get(world);
        ResourceKey<Level> key = RuntimeDimensionManager.levelKey(world);
        // Asks the lazy loader to load the level before looking it up, so an unloaded runtime
        // world can be built for the arrival.
        LazyDimensions.loadForArrival(server, key);
        ServerLevel level = server.getLevel(key);
        // Failing when either the level or the catalog entry is missing means a non-runtime world
        // that happens to be loaded is still refused.
        if (level == null || definition.isEmpty()) {
            source.sendFailure(Component.literal(world + " is not loaded and could not be built"));
            return 0;
        }
        BlockPos arrival = arrival(level, definition.get());
        // The same stone platform as open, filling only air cells, so arriving in a flat, noise or
        // void world never lands the player in the air.
        if (definition.get().generator().kind() != GeneratorSpec.Kind.PLANET) {
            for (BlockPos cell : PortalSetupPlacement.destinationPlatformCells()) {
                if (level.getBlockState(cell).isAir()) {
                    level.setBlockAndUpdate(cell, Blocks.STONE.defaultBlockState());
                }
            }
        }
        // Adding 0.5 to x and z puts the player in the middle of the arrival block; the empty set
        // makes every coordinate absolute, and the current yaw and pitch are kept.
        player.teleportTo(level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot(), true);
        source.sendSuccess(() -> Component.literal("Went to " + world + " at " + arrival.toShortString()), false);
        return 1;
    }

    // ---- lazy dimensions -------------------------------------------------------------------

    private static int dims(CommandSourceStack source) {
        StringBuilder out = new StringBuilder("Idle timeout " + LazyDimensions.get().idleTimeoutTicks() + " ticks");
        for (LazyDimensions.Status status : LazyDimensions.get().snapshot(source.getServer())) {
            // Idle time is shown in whole seconds by integer division, so 1250 idle ticks show as
            // 62 s; reasons appear only when some hold keeps the world.
            out.append("\n ").append(status.dimension().identifier())
                    .append(status.loaded() ? " loaded" : " unloaded")
                    .append(status.loaded() ? ", idle " + status.idleTicks() / 20 + " s" : "")
                    .append(status.reasons().isEmpty() ? "" : ", kept by " + status.reasons());
        }
        String text = out.toString();
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static int idle(CommandSourceStack source, int ticks) {
        // The argument type allows 0 as its lowest value, and 0 is reported as never unloading.
        LazyDimensions.get().setIdleTimeoutTicks(ticks);
        source.sendSuccess(() -> Component.literal(ticks <= 0 ? "Runtime dimensions are never unloaded"
                : "Idle runtime dimensions unload after " + ticks + " ticks"), true);
        return 1;
    }

    private static int hold(CommandSourceStack source, Identifier world, boolean keep) {
        // keep true holds the world loaded; false drops that hold.
        LazyDimensions.get().hold(RuntimeDimensionManager.levelKey(world), keep);
        source.sendSuccess(() -> Component.literal((keep ? "Holding " : "Released ") + world), true);
        return 1;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static PortalWorldData data(MinecraftServer server) {
        // computeIfAbsent makes the saved data on first use, so callers never get null.
        return server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
    }

    /** A world argument; a bare path means this mod's namespace. */
    private static Identifier world(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return id(context, "world");
    }

    private static Identifier id(CommandContext<CommandSourceStack> context, String argument) throws CommandSyntaxException {
        // Surrounding spaces are trimmed first, since greedy arguments keep them.
        String text = StringArgumentType.getString(context, argument).trim();
        // Text without ':' is taken as a path in this mod's namespace, so mars_3 becomes
        // melnevex_portals:mars_3, while minecraft:the_nether is kept as given.
        Identifier id = text.indexOf(':') < 0
                ? Identifier.tryParse(NAMESPACE + ":" + text)
                : Identifier.tryParse(text);
        // tryParse gives null for invalid characters; this is turned into a command syntax error
        // that shows the offending text.
        if (id == null) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                    Component.literal("Not an id: " + text)).create();
        }
        return id;
    }

    /** Where arrivals stand: a planet's arrival point, else the setup platform's centre. */
    private static BlockPos arrival(ServerLevel level, DimensionDefinition definition) {
        // For a planet, the arrival comes from its model as x, y, z in that order; if the planet
        // generator is not found, the setup platform's centre is used instead.
        if (definition.generator().kind() == GeneratorSpec.Kind.PLANET) {
            Optional<PlanetModel> model = PlanetWorlds.generator(level).map(planet -> planet.model());
            if (model.isPresent()) {
                int[] arrival = model.get().arrival();
                return new BlockPos(arrival[0], arrival[1], arrival[2]);
            }
        }
        return PortalSetupPlacement.destinationBottomCenter();
    }

    /**
     * True only when every cell is air; an empty set counts as clear.
     */
    private static boolean clear(ServerLevel level, Set<BlockPos> cells) {
        for (BlockPos cell : cells) {
            if (!level.getBlockState(cell).isAir()) {
                return false;
            }
        }
        return true;
    }
}
