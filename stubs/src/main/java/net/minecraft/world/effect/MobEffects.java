// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what this project calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final net.minecraft.core.Holder<MobEffect> SPEED = register(MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final net.minecraft.core.Holder<MobEffect> SLOWNESS = register(MobEffectCategory.HARMFUL, 0x8BAFE0);
    public static final net.minecraft.core.Holder<MobEffect> HASTE = register(MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final net.minecraft.core.Holder<MobEffect> MINING_FATIGUE = register(MobEffectCategory.HARMFUL, 0x4A4217);
    public static final net.minecraft.core.Holder<MobEffect> NAUSEA = register(MobEffectCategory.HARMFUL, 0x551D4A);
    public static final net.minecraft.core.Holder<MobEffect> REGENERATION = register(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final net.minecraft.core.Holder<MobEffect> RESISTANCE = register(MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final net.minecraft.core.Holder<MobEffect> WATER_BREATHING = register(MobEffectCategory.BENEFICIAL, 0x98DAC0);
    public static final net.minecraft.core.Holder<MobEffect> INVISIBILITY = register(MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final net.minecraft.core.Holder<MobEffect> BLINDNESS = register(MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final net.minecraft.core.Holder<MobEffect> NIGHT_VISION = register(MobEffectCategory.BENEFICIAL, 0xC2FF66);
    public static final net.minecraft.core.Holder<MobEffect> HUNGER = register(MobEffectCategory.HARMFUL, 0x587653);
    public static final net.minecraft.core.Holder<MobEffect> WEAKNESS = register(MobEffectCategory.HARMFUL, 0x484D48);
    public static final net.minecraft.core.Holder<MobEffect> POISON = register(MobEffectCategory.HARMFUL, 0x87A363);
    public static final net.minecraft.core.Holder<MobEffect> WITHER = register(MobEffectCategory.HARMFUL, 0x736156);
    public static final net.minecraft.core.Holder<MobEffect> ABSORPTION = register(MobEffectCategory.BENEFICIAL, 0x2552A5);
    public static final net.minecraft.core.Holder<MobEffect> GLOWING = register(MobEffectCategory.NEUTRAL, 0x94A061);
    public static final net.minecraft.core.Holder<MobEffect> CONDUIT_POWER = register(MobEffectCategory.BENEFICIAL, 0x1DC2D1);
    public static final net.minecraft.core.Holder<MobEffect> DARKNESS = register(MobEffectCategory.HARMFUL, 0x292721);
    private static net.minecraft.core.Holder<MobEffect> register(MobEffectCategory category, int color) { return net.minecraft.core.Holder.direct(new MobEffect(category, color) { }); }
}
