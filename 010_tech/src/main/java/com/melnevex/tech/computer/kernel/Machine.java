package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.net.Nic;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/** The machine the kernel runs on: its storage, power, clock and
 *  surroundings. */
public interface Machine {
    DiskFilesystem internal();
    /** Persisted blocks back in. */
    void setInternal(DiskFilesystem disk);
    int bays();
    /** The fitted media in this bay. */
    DiskFilesystem media(int bay);
    /** Persisted blocks back into the bay's media. */
    void setMedia(int bay, DiskFilesystem disk);
    /** The bay's fitted media kind. */
    String mediaKind(int bay);
    /** Server day-time. */
    long dayTime();
    /** CPU draw this tick, watts. */
    double watts();
    /** Battery charge, millijoules. */
    long storedMillijoules();
    long capacityMillijoules();
    /** False when the machine can't draw this tick. */
    boolean supplied();
    /** Turn the machine off. */
    void switchOff();
    /** CPU clock in cycles per second. */
    default int clockHz() { return 500_000; }
    /** Usable RAM in bytes. */
    default int ramBytes() { return 65536; }
    /** Why this machine's firmware stopped, or null if it didn't. */
    default String postFault() { return null; }
    /** Which filesystem kind the root is. */
    default String rootKind() { return "Flash"; }
    /** Which kind of machine this is. */
    default String kind() { return "computer"; }
    /** Network sends allowed per tick. */
    default int netSendsPerTick() { return 32; }
    /** Names the player's company; returns an error message, or null. */
    default String setCompany(UUID player, String name) { return null; }
    /** The player's company name, or null. */
    default String companyOf(UUID player) { return null; }
    /** A programmable chip in a bay: its capacity, name and source. */
    record Chip(int capacityBytes, String name, String source) {}
    /** The chip in this bay, or null. */
    default Chip chip(int bay) { return null; }
    /** Write a program onto the chip in this bay; false when nothing was written. */
    default boolean burn(int bay, String name, String source) { return false; }
    /** The machine's NICs (none on a NIC-less machine). */
    default List<Nic> nics() { return List.of(); }
    /** The device bus of this machine. */
    default DeviceBus bus() { return DeviceBus.NONE; }
    /** Play one note; false when nothing played. */
    default boolean playNote(String instrument, int note, float volume) { return false; }
    /** The time, the weather, and where the machine is. */
    record Sky(long dayTime, long day, int moonPhase, boolean raining,
               boolean thundering, String dimension, String biome,
               int x, int y, int z, int skyLight, float temperature) {}
    /** The machine's surroundings, or null. */
    default Sky sky() { return null; }
    /** A top-down survey of the blocks around the machine: per column a
     *  colour and a height, row-major, {@code size*size}. */
    record Survey(int size, int[] colors, int[] heights, int centerY) {
        /** A column whose chunk wasn't loaded. */
        public static final int NOT_LOADED = Short.MIN_VALUE;
    }
    /**
     * Null when the machine cannot survey; columns in unloaded chunks hold Survey.NOT_LOADED.
     */
    default Survey survey(int radius) { return null; }

    /** The level this machine stands in and its block position. */
    record Place(ServerLevel level, BlockPos pos) {}
    /** Null off a block entity in a server level. */
    default @Nullable Place place() {
        // Only a block entity placed in a server-side level has a place.
        return this instanceof BlockEntity be && be.getLevel() instanceof ServerLevel level
                ? new Place(level, be.getBlockPos()) : null;
    }

    /** A stable key for this machine: dimension and position, or just the
     *  kind when it has no place. */
    default String machineKey() {
        Place p = place();
        // Without a place, all machines of one kind share the same key.
        return p == null ? kind() : p.level().dimension().identifier() + "@" + p.pos().asLong();
    }
    /** The environment just above the machine, or null when it has no place. */
    default @Nullable Reading env() {
        Place p = place();
        // Reads the block above the machine, not its own position.
        return p == null ? null : Environment.read(p.level(), p.pos().above());
    }

}
