// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData: only what this project calls.
package net.minecraft.world.level.saveddata;

/** A level's weather clocks: how long until it clears, rains or thunders, and whether it does now. */
public class WeatherData {
    /**
     * Nothing here sets these, so all read 0 or false; Minecraft's change as the weather runs.
     */
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }
    public int getRainTime() { return rainTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
}
