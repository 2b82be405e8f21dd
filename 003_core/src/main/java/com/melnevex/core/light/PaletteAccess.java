package com.melnevex.core.light;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;

/**
 * Read-only access to a {@link PalettedContainer}'s private {@code Data} record and its
 * {@code storage} and {@code palette}, resolved reflectively once.
 *
 * <p>If the lookup fails, {@link #available()} is false and {@link #data} returns {@code null}.</p>
 */
final class PaletteAccess {

    private static final @Nullable VarHandle DATA;
    private static final @Nullable MethodHandle STORAGE;
    private static final @Nullable MethodHandle PALETTE;

    static {
        VarHandle data = null;
        MethodHandle storage = null;
        MethodHandle palette = null;
        try {
            // Data is a private nested record; load it through PalettedContainer's class loader.
            Class<?> dataClass = Class.forName(
                PalettedContainer.class.getName() + "$Data", false, PalettedContainer.class.getClassLoader()
            );
            // privateLookupIn requires the package to be open to this module; if not, it throws
            // and access stays unavailable.
            MethodHandles.Lookup outer = MethodHandles.privateLookupIn(PalettedContainer.class, MethodHandles.lookup());
            MethodHandles.Lookup inner = MethodHandles.privateLookupIn(dataClass, MethodHandles.lookup());
            // The getters take Object so callers never name the private record type.
            data = outer.findVarHandle(PalettedContainer.class, "data", dataClass);
            storage = inner.findGetter(dataClass, "storage", BitStorage.class)
                .asType(MethodType.methodType(BitStorage.class, Object.class));
            palette = inner.findGetter(dataClass, "palette", Palette.class)
                .asType(MethodType.methodType(Palette.class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException refused) {
            // Leave access unavailable.
            data = null;
            storage = null;
            palette = null;
        }
        DATA = data;
        STORAGE = storage;
        PALETTE = palette;
    }

    private PaletteAccess() {
    }

    /** Whether the container internals could be resolved. */
    static boolean available() {
        return DATA != null;
    }

    /** The container's current data record, or {@code null} when access is unavailable. */
    static @Nullable Object data(PalettedContainer<?> container) {
        VarHandle handle = DATA;
        // getVolatile gives the latest data record even when another thread just replaced it.
        return handle == null ? null : handle.getVolatile(container);
    }

    /**
     * Only call when available() is true: otherwise STORAGE is null and invokeExact throws
     * NullPointerException.
     */
    static BitStorage storage(Object data) {
        try {
            return (BitStorage) STORAGE.invokeExact(data);
        } catch (Throwable impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static Palette<?> palette(Object data) {
        try {
            // invokeExact needs the cast type to match Palette exactly, which is why the raw type
            // is used.
            return (Palette) PALETTE.invokeExact(data);
        } catch (Throwable impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
