// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: only what this project calls.
package net.neoforged.neoforge.attachment;

public class IAttachmentHolder {
}
