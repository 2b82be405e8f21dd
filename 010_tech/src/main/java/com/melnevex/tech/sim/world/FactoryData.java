package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.GameCatalog;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/** The factory model as overworld saved data, stored as raw bytes. */
public final class FactoryData extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final SavedDataType<FactoryData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "factory_model"),
            // A new, empty model.
            level -> new FactoryData(new FactoryModel(catalog(level))),
            level -> Codec.BYTE_BUFFER.xmap(
                    // Decoded against this level's catalog.
                    bytes -> read(bytes, level), FactoryData::write));

    private final FactoryModel model;

    FactoryData(FactoryModel model) {
        this.model = model;
    }

    /** Always dirty, so the model is written on every save. */
    @Override
    public boolean isDirty() {
        // The model changes every tick without marking itself, so reporting dirty always is what
        // gets it saved at all.
        return true;
    }

    public FactoryModel model() {
        return model;
    }

    /** The catalog for loading, built from the level's server. */
    static Catalog catalog(ServerLevel level) {
        // A null level would mean the data is loaded outside the overworld's storage, which has no
        // catalog to decode against.
        if (level == null) throw new IllegalStateException("the factory model needs the overworld to load");
        return catalog(level.getServer());
    }

    /** Built from the server's recipes, overworld and registries. */
    static GameCatalog catalog(MinecraftServer server) {
        return new GameCatalog(server.getRecipeManager(), server.overworld(), server.registryAccess());
    }

    private static FactoryData read(ByteBuffer buffer, ServerLevel level) {
        // The buffer is drained into an array because the model reads from a byte array;
        // remaining() makes an empty save an empty array.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            // Any runtime failure in decoding falls through to the empty model below rather than
            // stopping the level from loading.
            return new FactoryData(FactoryModel.fromBytes(bytes, catalog(level)));
        } catch (RuntimeException e) {
            // An unreadable model starts over empty, but the error is logged and the bytes are kept aside.
            LOGGER.error("Hard Hoof: the factory model could not be read ({} bytes); machines start again from their blocks",
                    bytes.length, e);
            // Kept before the empty model replaces it, since the next save will overwrite the
            // stored bytes.
            FactoryWorld.keepUnreadable(level.getServer(), bytes);
            return new FactoryData(new FactoryModel(catalog(level)));
        }
    }

    private static ByteBuffer write(FactoryData data) {
        return ByteBuffer.wrap(data.model.toBytes());
    }
}
