// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: only what this project calls.
package net.minecraft.util;

public class ExtraCodecs {
    public static com.mojang.serialization.Codec<Integer> intRange(int min, int max) {
        return com.mojang.serialization.Codec.intRange(min, max);
    }
}
