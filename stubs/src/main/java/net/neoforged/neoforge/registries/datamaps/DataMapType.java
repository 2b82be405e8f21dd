// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapType: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

public class DataMapType<R, T> {
    private final net.minecraft.resources.Identifier id;
    private final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey;
    private final com.mojang.serialization.Codec<T> codec;

    private DataMapType(net.minecraft.resources.Identifier id, net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey,
            com.mojang.serialization.Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <T, R> Builder<T, R> builder(net.minecraft.resources.Identifier id,
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey, com.mojang.serialization.Codec<T> codec) {
        return new Builder<>(id, registryKey, codec);
    }

    public net.minecraft.resources.Identifier id() { return id; }

    public net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey() { return registryKey; }

    public com.mojang.serialization.Codec<T> codec() { return codec; }

    public static final class Builder<T, R> {
        private final net.minecraft.resources.Identifier id;
        private final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey;
        private final com.mojang.serialization.Codec<T> codec;

        Builder(net.minecraft.resources.Identifier id, net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<R>> registryKey,
                com.mojang.serialization.Codec<T> codec) {
            this.id = id;
            this.registryKey = registryKey;
            this.codec = codec;
        }

        /**
         * Ignores both arguments and returns the same builder; NeoForge's builder records the
         * network codec and the mandatory flag so that the map is synced to clients.
         */
        public Builder<T, R> synced(com.mojang.serialization.Codec<T> networkCodec, boolean mandatory) {
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registryKey, codec);
        }
    }
}
