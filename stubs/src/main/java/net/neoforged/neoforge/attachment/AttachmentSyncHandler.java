// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentSyncHandler: only what this project calls.
package net.neoforged.neoforge.attachment;

public class AttachmentSyncHandler<T> {
}
