// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: only what this project calls.
package net.minecraft.world.flag;

public class FeatureFlagSet {
    public static FeatureFlagSet of() { return new FeatureFlagSet(); }
}
