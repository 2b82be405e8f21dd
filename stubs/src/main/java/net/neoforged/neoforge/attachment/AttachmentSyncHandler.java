// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentSyncHandler: only what this project calls.
package net.neoforged.neoforge.attachment;

public interface AttachmentSyncHandler<T> {
    /** Whether {@code to} is sent {@code holder}'s value. */
    default boolean sendToPlayer(IAttachmentHolder holder, net.minecraft.server.level.ServerPlayer to) {
        return true;
    }

    void write(net.minecraft.network.RegistryFriendlyByteBuf buf, T attachment, boolean initialSync);

    T read(IAttachmentHolder holder, net.minecraft.network.RegistryFriendlyByteBuf buf, T previousValue);
}
