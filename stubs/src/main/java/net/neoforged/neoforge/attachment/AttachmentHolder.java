// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: attached data kept in a map.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return value;
    }

    /** Attaches {@code data}; a synced type's value goes on to the clients that see this holder. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        T old = (T) attachments.put(type, data);
        if (type.syncs()) {
            syncData(type);
        }
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        T old = (T) attachments.remove(type);
        if (type.syncs()) {
            syncData(type);
        }
        return old;
    }
}
