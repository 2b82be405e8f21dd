// Stand-in for Minecraft's net.minecraft.world.attribute.WeatherAttributes: only what this project calls.
package net.minecraft.world.attribute;

public interface WeatherAttributes {
    /** The level's rain and thunder, as the weather layers read them. */
    interface WeatherAccess {
        float rainLevel();

        float thunderLevel();
    }

    /** The attribute changes rain brings. */
    EnvironmentAttributeMap RAIN = new EnvironmentAttributeMap();
    /** The attribute changes thunder brings. */
    EnvironmentAttributeMap THUNDER = new EnvironmentAttributeMap();

    /** Adds the level-wide rain and thunder layers. */
    static void addBuiltinLayers(EnvironmentAttributeSystem.Builder builder, WeatherAccess access) {
    }
}
