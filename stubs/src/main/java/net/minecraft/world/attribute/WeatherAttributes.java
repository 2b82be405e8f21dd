// Stand-in for Minecraft's net.minecraft.world.attribute.WeatherAttributes: only what this project calls.
package net.minecraft.world.attribute;

public interface WeatherAttributes {
}
