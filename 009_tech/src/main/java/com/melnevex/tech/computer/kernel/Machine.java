package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.net.Nic;

import java.util.List;
import java.util.UUID;

/**
 * Everything a computer's kernel can observe and touch: power, its internal
 * filesystem and media bays, the clock, and the world around it.
 * <p>
 * Sizes are in bytes and energy in millijoules; implementations adapt
 * their own units at this boundary.
 */
public interface Machine {
    /**
     * The internal filesystem.
     * @return the filesystem.
     */
    DiskFilesystem internal();

    /**
     * Stores the internal filesystem.
     * @param filesystem the filesystem to store.
     */
    void setInternal(DiskFilesystem filesystem);

    /** The number of media bays. */
    int bays();

    /**
     * The media in a bay, or null when the bay is empty.
     * @param bay the bay index.
     * @return the medium's filesystem, or null.
     */
    DiskFilesystem media(int bay);

    /**
     * Stores a filesystem onto the medium in a bay.
     * @param bay the bay index.
     * @param filesystem the filesystem to store.
     */
    void setMedia(int bay, DiskFilesystem filesystem);

    /**
     * What kind of medium a bay holds.
     * @param bay the bay index.
     * @return the medium's kind.
     */
    String mediaKind(int bay);

    /**
     * The world's clock.
     * @return the world day-time in ticks.
     */
    long dayTime();

    /**
     * @return the machine's power draw in watts.
     */
    double watts();

    /**
     * @return the energy actually stored, in millijoules.
     */
    long storedMillijoules();

    /**
     * @return the store's capacity, in millijoules.
     */
    long capacityMillijoules();

    /**
     * @return whether the machine is currently supplied with power.
     */
    boolean supplied();

    /** Turns the machine off. */
    void switchOff();

    /**
     * The CPU clock.
     * @return the clock speed (default 500000).
     */
    default int clockHz() { return 500_000; }

    /**
     * The RAM budget.
     * @return the RAM size in bytes (default 65536).
     */
    default int ramBytes() { return 65_536; }

    /** A POST fault for this machine, or null for none. */
    default String postFault() { return null; }

    /** This computer's root device kind. */
    default String rootKind() { return "Flash"; }

    /** The computer variant's name. */
    default String kind() { return "computer"; }

    /**
     * How many packets the network may send per tick. Default 32.
     * @return the per-tick packet budget.
     */
    default int netSendsPerTick() { return 32; }

    /**
     * Sets a player's company name. Default null, meaning unsupported.
     * @param player the player.
     * @param name the requested name.
     * @return the result, or null if unsupported.
     */
    default String setCompany(UUID player, String name) { return null; }

    /**
     * The company a player belongs to, or null. Default null.
     * @param player the player.
     * @return the company name, or null.
     */
    default String companyOf(UUID player) { return null; }

    /**
     * A programmable chip in a bay.
     * @param capacityBytes the chip's byte capacity.
     * @param name the chip's name.
     * @param source the chip's source.
     */
    record Chip(int capacityBytes, String name, String source) {}

    /**
     * The chip in a bay, or null when there is none.
     * @return the chip, or null.
     */
    default Chip chip(int bay) { return null; }

    /**
     * Programs the chip in a bay.
     * @param name the name to give the chip.
     * @param source the source to burn.
     * @return whether the chip was written.
     */
    default boolean burn(int bay, String name, String source) { return false; }

    /**
     * The machine's network cards. Default empty.
     * @return the cards, or an empty list.
     */
    default List<Nic> nics() { return List.of(); }

    /** The kernel-facing device bus; {@link DeviceBus#NONE} by default. */
    default DeviceBus bus() { return DeviceBus.NONE; }

    /**
     * Plays one note.
     * @param instrument the instrument name.
     * @param note the note number.
     * @param volume the note volume.
     * @return whether the note was played.
     */
    default boolean playNote(String instrument, int note, float volume) { return false; }

    /**
     * The sky and weather at the machine.
     * @param dayTime the world day-time in ticks.
     * @param day the day number.
     * @param moonPhase the moon phase.
     * @param raining whether it is raining.
     * @param thundering whether there is a thunderstorm.
     * @param dimension the dimension id.
     * @param biome the biome id at the machine.
     * @param x the machine's x.
     * @param y the machine's y.
     * @param z the machine's z.
     * @param skyLight the sky-light level at the machine.
     * @param temperature the biome temperature at the machine.
     */
    record Sky(long dayTime, long day, int moonPhase, boolean raining, boolean thundering,
               String dimension, String biome, int x, int y, int z, int skyLight, float temperature) {}

    /**
     * The current sky, or null when unavailable. Default null.
     * @return the sky, or null.
     */
    default Sky sky() { return null; }

    /**
     * A square heightmap window around the machine.
     * @param size the square window side.
     * @param colors per column colour values.
     * @param heights per column heights.
     * @param centerY the machine's y.
     */
    record Survey(int size, int[] colors, int[] heights, int centerY) {}

    /**
     * Reads the heightmap window (see {@link Survey}). Default null, meaning
     * this machine has no survey.
     * @param radius the half-width of the window.
     * @return the survey, or null.
     */
    default Survey survey(int radius) { return null; }
}
