// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what this project calls.
package net.minecraft.world.effect;

/**
 * Each effect here is a plain MobEffect with no effect of its own on the entity. In Minecraft,
 * speed and slowness carry attribute modifiers, and poison and regeneration are subclasses that
 * hurt or heal on tick.
 */
public class MobEffects {
    public static final net.minecraft.core.Holder<MobEffect> SPEED = register("speed", MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final net.minecraft.core.Holder<MobEffect> SLOWNESS = register("slowness", MobEffectCategory.HARMFUL, 0x8BAFE0);
    public static final net.minecraft.core.Holder<MobEffect> HASTE = register("haste", MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final net.minecraft.core.Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final net.minecraft.core.Holder<MobEffect> NAUSEA = register("nausea", MobEffectCategory.HARMFUL, 0x551D4A);
    public static final net.minecraft.core.Holder<MobEffect> REGENERATION = register("regeneration", MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final net.minecraft.core.Holder<MobEffect> RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final net.minecraft.core.Holder<MobEffect> WATER_BREATHING = register("water_breathing", MobEffectCategory.BENEFICIAL, 0x98DAC0);
    public static final net.minecraft.core.Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final net.minecraft.core.Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final net.minecraft.core.Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 0xC2FF66);
    public static final net.minecraft.core.Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, 0x587653);
    public static final net.minecraft.core.Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final net.minecraft.core.Holder<MobEffect> POISON = register("poison", MobEffectCategory.HARMFUL, 0x87A363);
    public static final net.minecraft.core.Holder<MobEffect> WITHER = register("wither", MobEffectCategory.HARMFUL, 0x736156);
    public static final net.minecraft.core.Holder<MobEffect> ABSORPTION = register("absorption", MobEffectCategory.BENEFICIAL, 0x2552A5);
    public static final net.minecraft.core.Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);
    public static final net.minecraft.core.Holder<MobEffect> CONDUIT_POWER = register("conduit_power", MobEffectCategory.BENEFICIAL, 0x1DC2D1);
    public static final net.minecraft.core.Holder<MobEffect> DARKNESS = register("darkness", MobEffectCategory.HARMFUL, 0x292721);
    /** The game's effects, registered as this class loads (the launcher bootstraps it before the mods register). */
    public static net.minecraft.core.Holder<MobEffect> bootstrap(net.minecraft.core.Registry<MobEffect> registry) { return SPEED; }
    /** Registers a plain vanilla effect under minecraft:NAME. */
    private static net.minecraft.core.Holder<MobEffect> register(String name, MobEffectCategory category, int color) { return net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.MOB_EFFECT).register(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.MOB_EFFECT, net.minecraft.resources.Identifier.withDefaultNamespace(name)), new MobEffect(category, color) { }); }
}
