// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only what this project calls.
package net.minecraft.tags;

public class DamageTypeTags {
    public static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> IS_FALL = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_fall"));
    public static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> IS_FIRE = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_fire"));
    public static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> IS_DROWNING = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_drowning"));
    public static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("bypasses_invulnerability"));
}
