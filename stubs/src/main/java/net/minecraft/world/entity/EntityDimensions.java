// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what this project calls.
package net.minecraft.world.entity;

/**
 * Unlike the game's record, this one carries no attachments component.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new net.minecraft.world.phys.AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }
}
