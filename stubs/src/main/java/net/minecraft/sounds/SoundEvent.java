// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what this project calls.
package net.minecraft.sounds;

public class SoundEvent {
    /** A sound by its registered id; an unregistered id travels as a direct sound of that location. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, net.minecraft.core.Holder<SoundEvent>> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(
                    (buf, holder) -> net.minecraft.resources.Identifier.STREAM_CODEC.encode(buf,
                            holder.unwrapKey().map(net.minecraft.resources.ResourceKey::identifier).orElse(holder.value().location())),
                    buf -> {
                        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.STREAM_CODEC.decode(buf);
                        return net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.SOUND_EVENT)
                                .get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.SOUND_EVENT, id))
                                .<net.minecraft.core.Holder<SoundEvent>>map(h -> h)
                                .orElseGet(() -> net.minecraft.core.Holder.direct(createVariableRangeEvent(id)));
                    });
    private final net.minecraft.resources.Identifier location;
    private SoundEvent(net.minecraft.resources.Identifier location) { this.location = location; }
    public static SoundEvent createVariableRangeEvent(net.minecraft.resources.Identifier location) { return new SoundEvent(location); }
    public net.minecraft.resources.Identifier location() { return location; }
    /** How far the sound carries at {@code volume}: 16 blocks per unit above one. */
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : 16.0F; }
}
