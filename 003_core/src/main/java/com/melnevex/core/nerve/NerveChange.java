package com.melnevex.core.nerve;

import com.melnevex.core.condition.Origin;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One live change to a player's nerve: `id` names it, `amount` is its size, `resisted` the
 * part held off, `origin` where it came from, and `when` the game time it was last issued.
 */
public record NerveChange(Identifier id, Component label, float amount, int resisted, Origin origin, long when) {
    /**
     * The field order must match on both ends of the connection; adding or reordering a field
     * breaks the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NerveChange> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, NerveChange::id,
            ComponentSerialization.STREAM_CODEC, NerveChange::label,
            ByteBufCodecs.FLOAT, NerveChange::amount,
            ByteBufCodecs.VAR_INT, NerveChange::resisted,
            Origin.STREAM_CODEC, NerveChange::origin,
            ByteBufCodecs.VAR_LONG, NerveChange::when,
            NerveChange::new);

    /** The re-up: adds to the amount and takes a fresh time stamp. */
    public NerveChange plus(float more, long at) {
        // Label, resisted and origin are kept from the first issue; only amount and the time stamp
        // move forward.
        return new NerveChange(this.id, this.label, this.amount + more, this.resisted, this.origin, at);
    }
}
