package com.melnevex.core.illness;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Immunity: per illness kind, the tick its grant runs out (-1 runs out never).
 *
 * <p>It lives on the entity as an attachment that is copied on death, and
 * lapses only with time or an explicit {@link Illnesses#forget}.
 */
public record Immunity(Map<Identifier, Long> until) {

    /** No immunity held. */
    public static final Immunity EMPTY = new Immunity(Map.of());

    /** Saves the grants with the entity. */
    public static final MapCodec<Immunity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG)
                    .optionalFieldOf("until", Map.of()).forGetter(Immunity::until)
    ).apply(i, Immunity::new));

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");

    /** The attachment; copied on death. */
    public static final Supplier<AttachmentType<Immunity>> ATTACHMENT =
            ATTACHMENTS.register("immunity", () -> AttachmentType
                    .<Immunity>builder(() -> Immunity.EMPTY)
                    .serialize(MAP_CODEC, m -> !m.until().isEmpty())
                    .copyOnDeath()
                    .build());

    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public Immunity {
        // The copy makes each record immutable; with and without always build a new one.
        until = Map.copyOf(until);
    }

    /** The subject's immunity record. */
    public static Immunity of(LivingEntity entity) {
        // Reading never creates the attachment; a missing one reads as EMPTY.
        Immunity kept = entity.getExistingDataOrNull(ATTACHMENT);
        return kept == null ? EMPTY : kept;
    }

    /** The tick this kind's immunity runs out (0 when none is held). */
    public long of(Identifier kind) {
        return until.getOrDefault(kind, 0L);
    }

    /**
     * With this kind's grant set to {@code until}, first sweeping out the kinds
     * whose grants had already lapsed at {@code now}.
     */
    public Immunity with(Identifier kind, long until, long now) {
        Map<Identifier, Long> next = new HashMap<>(this.until);
        // Lapsed grants are swept only when a new grant is written, so stale entries can stay
        // until then.
        next.entrySet().removeIf(e -> !IllnessMath.immune(e.getValue(), now));
        next.put(kind, until);
        return new Immunity(next);
    }

    /** Without any record of this kind. */
    public Immunity without(Identifier kind) {
        if (!until.containsKey(kind)) {
            return this;
        }
        Map<Identifier, Long> next = new HashMap<>(until);
        next.remove(kind);
        return new Immunity(next);
    }

    public boolean isEmpty() {
        return until.isEmpty();
    }
}
