// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what this project calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
    /** A copy lasting {@code factor} times as long, rounded; infinite stays infinite. */
    public MobEffectInstance withScaledDuration(float factor) {
        int scaled = isInfiniteDuration() ? getDuration() : Math.max(0, Math.round(getDuration() * factor));
        return new MobEffectInstance(getEffect(), scaled, getAmplifier(), isAmbient(), isVisible(), showIcon());
    }
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public static final int INFINITE_DURATION = -1;
    private final net.minecraft.core.Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    /**
     * The amplifier is stored as given, unlike Minecraft, which clamps it to 0 to 255.
     */
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon; }
    public net.minecraft.core.Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    /** One tick of its time runs down (an infinite one stays); false once it has run out. */
    public boolean tick() { if (duration > 0) duration--; return isInfiniteDuration() || duration > 0; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(net.minecraft.core.Holder<MobEffect> other) { return effect == other; }
}
