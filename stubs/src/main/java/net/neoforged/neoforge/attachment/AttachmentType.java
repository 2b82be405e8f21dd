// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: only what this project calls.
package net.neoforged.neoforge.attachment;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    /** How values go to clients, or null when they stay on the server. */
    private final AttachmentSyncHandler<T> syncHandler;
    /** How values are saved with their holder, or null when they are not saved. */
    final MapCodec<T> codec;
    final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.syncHandler = builder.syncHandler;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
    }

    /** Sends entity {@code id}'s value in {@code holder} (none once removed) to each of {@code players} the type's sync lets see it. */
    void sync(IAttachmentHolder holder, int id, java.util.List<ServerPlayer> players) {
        for (ServerPlayer to : players) {
            if (syncHandler != null && to.connection != null && syncHandler.sendToPlayer(holder, to)) {
                byte[] data = null;
                if (holder.hasData(this)) {
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), to.registryAccess(),
                        net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE);
                    syncHandler.write(buf, holder.getData(this), false);
                    data = io.netty.buffer.ByteBufUtil.getBytes(buf);
                }
                to.connection.send(new net.neoforged.neoforge.network.payload.SyncAttachmentsPayload(id, this, data));
            }
        }
    }

    /** The client's side of a sync: the value the type's sync reads from {@code data} set on {@code holder}, or removed for none. */
    public void receive(IAttachmentHolder holder, byte[] data, net.minecraft.core.RegistryAccess registries) {
        if (data == null) {
            holder.removeData(this);
        } else {
            holder.setData(this, syncHandler.read(holder, new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(data), registries,
                net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE), holder.getExistingDataOrNull(this)));
        }
    }

    /** Whether the type's values go to clients. */
    boolean syncs() {
        return syncHandler != null;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private AttachmentSyncHandler<T> syncHandler;
        private MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = value -> true;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.shouldSerialize = shouldSerialize;
            return serialize(codec);
        }

        /**
         * Records nothing, so an attachment is never copied when a player dies and respawns.
         * NeoForge keeps this flag, copies such data on death, and refuses to build a
         * copy-on-death type that has no serializer.
         */
        public Builder<T> copyOnDeath() {
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync((holder, to) -> true, streamCodec);
        }

        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> sendToPlayer, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync(new AttachmentSyncHandler<T>() {
                @Override
                public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
                    return sendToPlayer.test(holder, to);
                }

                @Override
                public void write(RegistryFriendlyByteBuf buf, T attachment, boolean initialSync) {
                    streamCodec.encode(buf, attachment);
                }

                @Override
                public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue) {
                    return streamCodec.decode(buf);
                }
            });
        }

        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            this.syncHandler = handler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
