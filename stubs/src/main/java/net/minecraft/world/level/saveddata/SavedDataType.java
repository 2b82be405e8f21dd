// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: only what this project calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** How one kind of saved data is named, made fresh and written; the level-taking form is made per level. */
public record SavedDataType<T extends SavedData>(Identifier id, Function<ServerLevel, T> levelConstructor,
        Function<ServerLevel, Codec<T>> levelCodec) {
    public SavedDataType(Identifier id, Supplier<T> constructor, Codec<T> codec) {
        this(id, level -> constructor.get(), level -> codec);
    }
}
