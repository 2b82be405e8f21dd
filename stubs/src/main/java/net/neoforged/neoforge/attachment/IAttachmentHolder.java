// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: only what this project calls.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The attached value, made from the type's default (and attached) if there is none yet. */
    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    <T> T removeData(AttachmentType<T> type);

    default <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return hasData(type) ? getData(type) : null;
    }

    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable(getExistingDataOrNull(type));
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    /** Sends the value to the clients that see this holder: an entity's to the players of its server level that the type's sync lets see it. */
    default void syncData(AttachmentType<?> type) {
        if (this instanceof net.minecraft.world.entity.Entity entity && entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // This stub sends to every player in the level; NeoForge sends only to players
            // tracking the entity, plus the entity itself.
            type.sync(this, entity.getId(), level.players());
        }
    }
}
