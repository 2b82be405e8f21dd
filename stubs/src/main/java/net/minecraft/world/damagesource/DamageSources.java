// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Makes the level's damage sources, named by their damage type. */
public class DamageSources {
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource("explosion", direct, causing); }
    public DamageSource mobAttack(net.minecraft.world.entity.LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    /**
     * The message id is taken from the key's path, whereas Minecraft uses the registered damage
     * type's own message id, so the two can differ.
     */
    public DamageSource source(ResourceKey<DamageType> type) {
        return new DamageSource(type.location().getPath(), null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource drown() {
        return new DamageSource("drown", null, null);
    }

    public DamageSource hotFloor() {
        return new DamageSource("hotFloor", null, null);
    }

    public DamageSource onFire() {
        return new DamageSource("onFire", null, null);
    }

    public DamageSource lightningBolt() {
        return new DamageSource("lightningBolt", null, null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return new DamageSource("indirectMagic", direct, causing);
    }
}
