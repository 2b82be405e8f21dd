// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: only what this project calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** How one kind of saved data is named, made fresh and written. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
    /** The context-taking form: the constructor and codec are made from the level the data belongs to
     *  (null when none is known). The stand-in builds them with no level. */
    public SavedDataType(Identifier id, java.util.function.Function<net.minecraft.server.level.ServerLevel, T> constructor,
            java.util.function.Function<net.minecraft.server.level.ServerLevel, Codec<T>> codec) {
        this(id, () -> constructor.apply(null), codec.apply(null));
    }
}
