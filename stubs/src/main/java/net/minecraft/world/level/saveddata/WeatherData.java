// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData: only what this project calls.
package net.minecraft.world.level.saveddata;

public class WeatherData {
}
