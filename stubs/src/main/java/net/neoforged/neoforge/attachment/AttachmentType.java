// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: only what this project calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
