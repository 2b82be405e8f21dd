// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what this project calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
    public static final net.minecraft.resources.ResourceKey<DamageType> PLAYER_ATTACK = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("player_attack"));
}
