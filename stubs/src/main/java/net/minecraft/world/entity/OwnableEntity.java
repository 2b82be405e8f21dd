// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: only what this project calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** Who owns it, or {@code null}. */
    default EntityReference<LivingEntity> getOwnerReference() {
        // Gives null by default in this stub; the game's interface leaves it abstract.
        return null;
    }
}
