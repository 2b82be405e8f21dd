// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: only what this project calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
    /** Text components as their plain text: a stand-in, so styling and translation keys are not kept. */
    public static final com.mojang.serialization.Codec<Component> CODEC =
            com.mojang.serialization.Codec.STRING.xmap(Component::literal, Component::getString);
    /**
     * Plain text capped at 32767 chars, style lost; Minecraft sends the whole component.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.<Component>map(Component::literal, Component::getString).cast();
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString);
}
