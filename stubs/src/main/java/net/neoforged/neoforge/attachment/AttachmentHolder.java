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
        // Null data is stored here as given and never rejected, unlike NeoForge, whose setData
        // throws on a null value.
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

    /** Writes each registered, saved attachment under {@code neoforge:attachments}, by its type's id, as its codec encodes it. */
    public void serializeAttachments(net.minecraft.world.level.storage.ValueOutput output) {
        net.minecraft.world.level.storage.ValueOutput saved = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            String json = id == null ? null : encode(entry.getKey(), entry.getValue());
            // Each value is saved as JSON text in a string entry, unlike NeoForge, which writes it
            // through the codec straight into the output.
            if (json != null) (saved == null ? saved = output.child("neoforge:attachments") : saved).putString(id.toString(), json);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> String encode(AttachmentType<T> type, Object value) {
        if (type.codec == null || !type.shouldSerialize.test((T) value)) return null;
        return type.codec.codec().encodeStart(com.mojang.serialization.JsonOps.INSTANCE, (T) value).getOrThrow().toString();
    }

    /** Reads back what {@link #serializeAttachments} wrote. */
    public void deserializeAttachments(net.minecraft.world.level.storage.ValueInput input) {
        input.child("neoforge:attachments").ifPresent(saved -> saved.values().forEach((id, json) -> {
            AttachmentType<?> type = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getValue(net.minecraft.resources.Identifier.parse(id));
            if (type != null && type.codec != null)
                attachments.put(type, type.codec.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString((String) json)).getOrThrow());
        }));
    }
}
