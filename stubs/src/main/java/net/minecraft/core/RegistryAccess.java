// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what this project calls.
package net.minecraft.core;

public class RegistryAccess implements HolderLookup.Provider {
    /** The lookup of one registry; the stand-in keeps every registry in {@code BuiltInRegistries}. */
    @SuppressWarnings("unchecked")
    public <E> HolderLookup.RegistryLookup<E> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        net.minecraft.resources.ResourceKey<Registry<E>> registryKey = (net.minecraft.resources.ResourceKey<Registry<E>>) (Object) key;
        // A missing registry is made empty here, unlike the game, where lookupOrThrow throws.
        MappedRegistry<E> registry = net.minecraft.core.registries.BuiltInRegistries.lookup(registryKey);
        return entry -> {
            java.util.Optional<Holder.Reference<E>> found = registry.get(entry);
            if (found.isPresent() || !"minecraft".equals(entry.identifier().getNamespace())) {
                return found;
            }
            // The game's built-in data pack defines every vanilla world-generation entry; the
            // stand-in makes a plain one the first time it is asked for.
            E vanilla = (E) vanillaData(registryKey);
            return vanilla == null ? found : java.util.Optional.of(registry.register(entry, vanilla));
        };
    }

    /** A plain value for a data-driven vanilla entry of the registry, or null where none is made. */
    private static Object vanillaData(net.minecraft.resources.ResourceKey<? extends Registry<?>> registry) {
        if (registry == net.minecraft.core.registries.Registries.DIMENSION_TYPE) {
            return net.minecraft.world.level.dimension.DimensionType.DEFAULT;
        }
        if (registry == net.minecraft.core.registries.Registries.BIOME) {
            return net.minecraft.world.level.biome.Biome.DEFAULT;
        }
        if (registry == net.minecraft.core.registries.Registries.FLAT_LEVEL_GENERATOR_PRESET) {
            return new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset(
                    new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings());
        }
        if (registry == net.minecraft.core.registries.Registries.NOISE_SETTINGS) {
            return new net.minecraft.world.level.levelgen.NoiseGeneratorSettings();
        }
        return null;
    }
    /** Registries that no longer change. */
    public static class Frozen extends RegistryAccess {
    }
}
