// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: only what this project calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** How one kind of saved data is named, made fresh and written. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
