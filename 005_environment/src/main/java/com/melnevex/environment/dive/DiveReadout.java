package com.melnevex.environment.dive;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * What the dive computer and tank gauge show, computed on the server from the player's body and
 * gear and synced to the client.
 */
public record DiveReadout(
    /** {@link #COMPUTER} and {@link #TANK} mark which half of the kit is carried, {@link #ON_TANK}
     * is breathing from the tank this step. Computer-only flags: {@link #ABOVE_CEILING} (above the
     * ceiling), {@link #FAST} (ascending too fast), {@link #BROKE_CEILING} (the ceiling was broken
     * this dive). */
    int flags,
    /** Game tick the current dive started, {@link Long#MIN_VALUE} between dives. */
    long startTick,
    /** Deepest point of the current dive, m. */
    float maxDepthM,
    /** Smoothed ascent rate, m/s, negative when descending. */
    float ascentMps,
    /** Computer: the current ceiling, m, rounded to 0.1 m; 0 without a computer. */
    float ceilingM,
    /** Computer: the next stop depth, m; 0 without a computer. */
    int stopM,
    /** Computer: no-stop time left at the current depth, s. */
    int noStopS,
    /** Computer: ascent time to the surface, s. */
    int toSurfaceS,
    /** Computer: safe altitude, m, floored to 10 m; {@link Float#POSITIVE_INFINITY} when unlimited
     * or without a computer. */
    float safeAltM,
    /** Tank gas: gauge reading in atm, 0 without a tank. */
    float tankAtm,
    /** Mixture breathed: O₂ fraction (air when not on the tank). */
    float oxygen,
    /** Mixture breathed: helium fraction (zero when not on the tank). */
    float helium,
    /** Tank gas: seconds left at the current pressure and activity; 0 without a tank. */
    int gasS,
    /** Tank warning level: 1 down to a third of the start pressure, 2 under a minute left,
     * 3 empty, 0 otherwise. */
    int warning,
    /** Computer: the deepest ceiling broken this dive, m. */
    float brokeAtM
) {
    public static final int COMPUTER = 1;
    public static final int TANK = 2;
    public static final int ON_TANK = 4;
    public static final int ABOVE_CEILING = 8;
    public static final int FAST = 16;
    public static final int BROKE_CEILING = 32;

    /**
     * Oxygen 0.2095 is air's fraction, matching the "air when not on the tank" rule for the
     * breathed mixture.
     */
    public static final DiveReadout NONE = new DiveReadout(0, Long.MIN_VALUE,
        0, 0, 0, 0, 0, 0, Float.POSITIVE_INFINITY, 0, 0.2095f, 0, 0, 0, 0);

    public static final StreamCodec<ByteBuf, DiveReadout> STREAM_CODEC = StreamCodec.of(
        (buf, r) -> {
            // The flags are written as one byte and read back unsigned, so flag values must stay
            // below 256.
            buf.writeByte(r.flags);
            buf.writeLong(r.startTick);
            buf.writeFloat(r.maxDepthM);
            buf.writeFloat(r.ascentMps);
            buf.writeFloat(r.ceilingM);
            // The stop depth is written as a short, so values past 32767 would wrap.
            buf.writeShort(r.stopM);
            buf.writeInt(r.noStopS);
            buf.writeInt(r.toSurfaceS);
            // Floats keep infinity through writeFloat/readFloat, so an unlimited safe altitude
            // survives the trip.
            buf.writeFloat(r.safeAltM); // may be infinite
            buf.writeFloat(r.tankAtm);
            buf.writeFloat(r.oxygen);
            buf.writeFloat(r.helium);
            buf.writeInt(r.gasS);
            // The warning goes as one byte; levels 0 to 3 fit.
            buf.writeByte(r.warning);
            buf.writeFloat(r.brokeAtM);
        },
        buf -> new DiveReadout(
            buf.readUnsignedByte(),
            buf.readLong(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readShort(),
            buf.readInt(),
            buf.readInt(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readInt(),
            buf.readUnsignedByte(),
            buf.readFloat()));

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public boolean diving() {
        return startTick != Long.MIN_VALUE;
    }

    /** Whole seconds since the dive started, 0 between dives. */
    public long diveSeconds(long now) {
        // Clamped at 0 in case the client clock is behind the synced start tick.
        return diving() ? Math.max(0, (now - startTick) / 20) : 0;
    }

    /** The breathed mixture as a {@link GasMix}. */
    public GasMix gas() {
        return new GasMix(oxygen, helium);
    }
}
