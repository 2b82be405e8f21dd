// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what this project calls.
package net.minecraft.world.effect;

public class MobEffect {
    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    /** The language key of the effect's name, from its registry id. */
    public String getDescriptionId() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : id.toLanguageKey("effect");
    }
    private final MobEffectCategory category;
    private final int color;
    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
}
