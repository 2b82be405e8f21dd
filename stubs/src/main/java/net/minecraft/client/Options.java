// Stand-in for Minecraft's net.minecraft.client.Options: only what this project calls.
package net.minecraft.client;

/**
 * Gives each option a fixed starting value in a holder with no range check;
 * getEffectiveRenderDistance returns the client setting as is, where Minecraft also caps it by the
 * render distance a server sends.
 */
public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public OptionInstance<Integer> fov() { return fov; }
    private final OptionInstance<Integer> cloudRange = new OptionInstance<>(128);
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    private final OptionInstance<Double> glintStrength = new OptionInstance<>(0.75);
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, KeyMapping.Category.GAMEPLAY);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }
    private final OptionInstance<Integer> weatherRadius = new OptionInstance<>(10);

    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    private final OptionInstance<net.minecraft.server.level.ParticleStatus> particles = new OptionInstance<>(net.minecraft.server.level.ParticleStatus.ALL);

    public OptionInstance<net.minecraft.server.level.ParticleStatus> particles() { return particles; }
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);

    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    private int menuBackgroundBlurriness = 5;

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }
}
