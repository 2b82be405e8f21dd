// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData: only what this project calls.
package net.minecraft.world.level.saveddata;

/** A level's weather clocks: how long until it clears, rains or thunders, and whether it does now. */
public class WeatherData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int ticks) { this.clearWeatherTime = ticks; }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int ticks) { this.rainTime = ticks; }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int ticks) { this.thunderTime = ticks; }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
}
