package com.melnevex.core.world;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Makes and describes worlds and opens doorways between them. An implementation
 * is installed once through {@link #install} and fetched back through
 * {@link #get()}.
 */
public interface WorldMaker {

    /**
     * A request to make a world.
     *
     * @param name    the chosen world name
     * @param size    the world's size
     * @param terrain the terrain to make
     * @param climate the climate to make
     * @param ocean   the sea level
     * @param seed    the seed to make it from
     */
    record Request(String name, int size, String terrain, String climate, int ocean, long seed) {}

    /**
     * A made world.
     *
     * @param id      the world's id
     * @param size    the world's size
     * @param terrain the world's terrain
     * @param climate the world's climate
     * @param ocean   the sea level
     * @param arrival where a player arrives
     */
    record World(Identifier id, int size, String terrain, String climate, int ocean, BlockPos arrival) {}

    /**
     * What a maker returns: the value it made, or the problem that stopped it,
     * reported instead of thrown.
     *
     * @param value   the made value, if any
     * @param problem why nothing was made; empty on success
     * @param <T>     the type being made
     */
    record Result<T>(Optional<T> value, String problem) {

        /** A success carrying {@code value}. */
        public static <T> Result<T> ok(T value) {
            // A success always carries an empty problem string, so callers should test ok() rather
            // than the problem text.
            return new Result<>(Optional.of(value), "");
        }

        /** A failure for the given reason. */
        public static <T> Result<T> fail(String problem) {
            // Optional.empty() here means ok() is false whatever text problem holds, even an empty
            // one.
            return new Result<>(Optional.empty(), problem);
        }

        /** True when there's a value to read. */
        public boolean ok() {
            // Success is judged by the value alone; a result built directly with both a value and
            // a problem still counts as ok.
            return value.isPresent();
        }
    }

    /**
     * An open doorway: its id in this world, the id of its counterpart, and the
     * world the counterpart is in.
     *
     * @param here  the doorway's id in this world
     * @param there the counterpart's id
     * @param world the world the counterpart is in
     */
    record Doorway(Identifier here, Identifier there, Identifier world) {}

    /**
     * Makes a world for {@code request}, or reports why it couldn't.
     *
     * @param server    the live server
     * @param request   what to make
     */
    Result<World> create(MinecraftServer server, Request request);

    /**
     * Previews the world {@code request} would make.
     *
     * @param server  the live server
     * @param request what to preview
     * @param size    the preview's size
     */
    Result<int[]> preview(MinecraftServer server, Request request, int size);

    /** The world under {@code id}, or empty. */
    Optional<World> describe(MinecraftServer server, Identifier id);

    /** Every known world. */
    List<World> worlds(MinecraftServer server);

    /**
     * Opens a doorway at {@code center} facing {@code facing} into {@code world},
     * optionally marked with {@code sign}.
     *
     * @param level  the level the doorway is opened in
     */
    Result<Doorway> openDoorway(ServerLevel level, BlockPos center, Direction facing, int size, int swing, Identifier world, @Nullable BlockState sign);

    /** Closes the doorway named {@code name}, if any. */
    void closeDoorway(MinecraftServer server, Identifier name);

    /** The terrain names a request may use. */
    List<String> terrains();

    /** The climate names a request may use. */
    List<String> climates();

    /** The installed maker, or empty before one is installed. */
    static Optional<WorldMaker> get() {
        // ofNullable turns the unset state into an empty Optional rather than throwing.
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    /** Installs a maker, replacing any installed before. */
    static void install(WorldMaker maker) {
        // Later installs overwrite earlier ones with no check, so the last install wins;
        // installing null brings get back to empty.
        Holder.INSTALLED.set(maker);
    }

    /**
     * Interfaces can't hold mutable static fields, so the installed maker lives in this nested
     * class, whose field the interface's static methods can still reach.
     */
    final class Holder {
        /**
         * The atomic reference makes an install on one thread visible to a later get on another
         * without locking; it starts out null, which get reports as empty.
         */
        private static final AtomicReference<WorldMaker> INSTALLED = new AtomicReference<>();

        /**
         * The private constructor stops instances, since the holder only carries the static
         * reference.
         */
        private Holder() {}
    }
}
