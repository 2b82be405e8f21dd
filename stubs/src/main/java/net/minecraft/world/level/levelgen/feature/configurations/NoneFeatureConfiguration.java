// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration: only what this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final com.mojang.serialization.Codec<NoneFeatureConfiguration> CODEC = com.mojang.serialization.Codec.unit(INSTANCE);
}
