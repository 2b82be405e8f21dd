/*
 * Ties the nerve record to players as an attachment that is saved with the map codec, copied on
 * death and synced by a handler. Only the owning player's own connection receives it, and each
 * update replaces the client copy with a freshly decoded state.
 */
package com.melnevex.core.nerve;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

import org.jspecify.annotations.Nullable;

public final class NerveSync {

    private NerveSync() { }

    public static final AttachmentSyncHandler<NerveState> SYNC = new AttachmentSyncHandler<>() {

        @Override
        public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
            // Yourself only. Nothing about anyone else's nerve leaves their head.
            return holder == to && to.connection != null;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buf, NerveState state, boolean initialSync) {
            // Only updates carry data; the initial sync writes nothing.
            if (!initialSync) {
                // NerveState.write caps this at 16 sources and 8 recent changes, and sights are
                // never sent.
                NerveState.STREAM_CODEC.encode(buf, state);
            }
        }

        @Override
        public NerveState read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable NerveState current) {
            // The current copy is ignored, so fields that are not sent keep their defaults.
            return NerveState.STREAM_CODEC.decode(buf);
        }
    };

    /**
     * Death copies everything, and NerveSystem.respawned then resets the per-life fields.
     */
    public static final AttachmentType<NerveState> TYPE = AttachmentType.builder(NerveState::new)
            .serialize(NerveState.MAP_CODEC)
            .copyOnDeath()
            .sync(SYNC)
            .build();
}
