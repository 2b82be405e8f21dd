// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientMobEffectExtensions {
    /** The effect's client extensions; the stand-in's are the defaults. */
    static IClientMobEffectExtensions of(net.minecraft.world.effect.MobEffectInstance instance) {
        return new IClientMobEffectExtensions() {
        };
    }

    default boolean isVisibleInInventory(net.minecraft.world.effect.MobEffectInstance instance) {
        return instance.isVisible();
    }

    default boolean isVisibleInGui(net.minecraft.world.effect.MobEffectInstance instance) {
        return instance.isVisible();
    }
}
