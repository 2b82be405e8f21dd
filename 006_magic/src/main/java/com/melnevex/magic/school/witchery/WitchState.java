package com.melnevex.magic.school.witchery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Witchery's persistent per-player state: the game time each brew was last taken, and a
 * {@linkplain #generation() generation} counter that only {@link #revoked()} raises.
 */
public record WitchState(Map<String, Long> doses, int generation) {

    public static final WitchState EMPTY = new WitchState(Map.of(), 0);

    public static final MapCodec<WitchState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
        .group(Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("doses", Map.of())
                .forGetter(WitchState::doses),
               Codec.INT.optionalFieldOf("generation", 0).forGetter(WitchState::generation))
        .apply(i, WitchState::new));

    public WitchState {
        // Copying makes the record immutable and rejects null keys or values, so the codec and
        // dosed can't share a mutable map.
        doses = Map.copyOf(doses);
    }

    /** When this brew was last taken (game time); the far past when never. */
    public long lastDose(String brew) {
        // The sentinel is Long.MIN_VALUE / 2, so subtracting it from a game time cannot overflow
        // while still reading as long ago.
        return doses.getOrDefault(brew, -4611686018427387904L);
    }

    public WitchState dosed(String brew, long at) {
        // LinkedHashMap keeps the existing order; the constructor then copies it again into an
        // immutable map.
        Map<String, Long> next = new LinkedHashMap<>(doses);
        next.put(brew, at);
        return new WitchState(next, generation);
    }

    /** The same doses with the generation raised by one. */
    public WitchState revoked() {
        // Doses are kept; only the counter moves, so anything stamped with an older generation can
        // be told apart.
        return new WitchState(doses, generation + 1);
    }

    // -- attachment: serialized with the player and copied over on death --

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /**
     * copyOnDeath carries doses and generation over to the respawned player; the codec lets absent
     * fields default to empty and zero.
     */
    public static final Supplier<AttachmentType<WitchState>> ATTACHMENT = ATTACHMENTS.register("witchery",
        () -> AttachmentType.builder(() -> EMPTY)
            .serialize(MAP_CODEC)
            .copyOnDeath()
            .build());

    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static WitchState of(Player player) {
        // getExistingData avoids creating the attachment just to read it; a player with none reads
        // as EMPTY.
        return player.getExistingData(ATTACHMENT).orElse(EMPTY);
    }

    /**
     * Only the server side writes, so the serialized attachment stays the single source.
     */
    public static void set(ServerPlayer player, WitchState state) {
        player.setData(ATTACHMENT, state);
    }
}
