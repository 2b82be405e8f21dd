/*
 * The record carries one world sound to a client: dimension, sound, category, position, volume,
 * pitch, seed and an optional entity id. The compact constructor rejects a missing dimension,
 * sound or source, and its entity-id clamp also applies to decoded copies, since read builds
 * through it. write and read handle the fields in one fixed order, and problem() reports the first
 * bad value, which withinLimits() reduces to a yes or no.
 */
package com.melnevex.portals.soundrelay;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * A world sound, re-sent to a player who hears it through a portal, at the
 * exact position that player should hear it from.
 */
public record PortalSoundPayload(
        ResourceKey<Level> dimension,
        Holder<SoundEvent> sound,
        SoundSource source,
        double x,
        double y,
        double z,
        float volume,
        float pitch,
        long seed,
        // -1 means the sound is not tied to an entity.
        int entityId
) implements CustomPacketPayload {
    /**
     * The constructor lifts every lower id to this value, so the offset id that write sends never
     * goes below zero.
     */
    public static final int NO_ENTITY = -1;

    // Not gameplay limits: positions beyond these are outside any world.
    static final double MAX_HORIZONTAL = 30_000_000;
    static final double MAX_VERTICAL = 20_000;

    public static final Type<PortalSoundPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "far_sound"));

    /**
     * Dimension keys need no registry lookup, so a plain ByteBuf codec is enough even inside the
     * registry-aware buffer.
     */
    private static final StreamCodec<ByteBuf, ResourceKey<Level>> DIMENSION =
            ResourceKey.streamCodec(Registries.DIMENSION);

    public static final StreamCodec<RegistryFriendlyByteBuf, PortalSoundPayload> STREAM_CODEC =
            StreamCodec.of(PortalSoundPayload::write, PortalSoundPayload::read);

    public PortalSoundPayload {
        if (dimension == null || sound == null || source == null) {
            throw new IllegalArgumentException("a far sound needs a world, a sound and a source");
        }
        if (entityId < NO_ENTITY) {
            entityId = NO_ENTITY;
        }
    }

    /**
     * The field order must match read exactly; swapping any two writes shifts every later field on
     * decode.
     */
    private static void write(RegistryFriendlyByteBuf buffer, PortalSoundPayload payload) {
        DIMENSION.encode(buffer, payload.dimension);
        SoundEvent.STREAM_CODEC.encode(buffer, payload.sound);
        buffer.writeEnum(payload.source);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeFloat(payload.volume);
        buffer.writeFloat(payload.pitch);
        buffer.writeLong(payload.seed);
        // Offset by one so NO_ENTITY goes out as 0, a one-byte VarInt, rather than a negative
        // VarInt, which takes five bytes; entity 41 is sent as 42.
        buffer.writeVarInt(payload.entityId + 1);
    }

    private static PortalSoundPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceKey<Level> dimension = DIMENSION.decode(buffer);
        Holder<SoundEvent> sound = SoundEvent.STREAM_CODEC.decode(buffer);
        SoundSource source = buffer.readEnum(SoundSource.class);
        double x = buffer.readDouble();
        double y = buffer.readDouble();
        double z = buffer.readDouble();
        float volume = buffer.readFloat();
        float pitch = buffer.readFloat();
        long seed = buffer.readLong();
        // Undoes the write offset: 0 becomes -1 (NO_ENTITY) and 42 becomes 41.
        int entityId = buffer.readVarInt() - 1;
        return new PortalSoundPayload(dimension, sound, source, x, y, z, volume, pitch, seed, entityId);
    }

    /** Rejected to keep nan out of the engine, not to enforce any rule about noise. */
    public boolean withinLimits() {
        return problem().isEmpty();
    }

    public Optional<String> problem() {
        // The finiteness test must come first: Math.abs(NaN) > MAX_HORIZONTAL is false, so a NaN x
        // would slip past the range test.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return Optional.of("non-finite position");
        }
        if (Math.abs(x) > MAX_HORIZONTAL || Math.abs(z) > MAX_HORIZONTAL || Math.abs(y) > MAX_VERTICAL) {
            return Optional.of("position outside every world");
        }
        if (!Float.isFinite(volume) || volume < 0F) {
            return Optional.of("volume " + volume);
        }
        // Any finite pitch passes here, zero or negative included; only volume is held to at least
        // zero.
        if (!Float.isFinite(pitch)) {
            return Optional.of("pitch " + pitch);
        }

        return Optional.empty();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
