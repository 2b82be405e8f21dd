// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Whatever holds an item being drawn: its place, facing, and the living entity it is, if any. */
public interface ItemOwner {
    Vec3 position();

    float getVisualRotationYInDegrees();

    default LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
