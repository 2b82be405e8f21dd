// Stand-in for NeoForge's net.neoforged.neoforge.network.payload.SyncAttachmentsPayload: an entity's synced attachment sent to a client.
package net.neoforged.neoforge.network.payload;

/** Tells the client an entity's value of an attachment type: as the type's sync wrote it, or null once removed. */
public record SyncAttachmentsPayload(int entity, net.neoforged.neoforge.attachment.AttachmentType<?> attachment, byte[] data)
        implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final Type<SyncAttachmentsPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "sync_attachments"));

    @Override
    public Type<SyncAttachmentsPayload> type() {
        return TYPE;
    }
}
