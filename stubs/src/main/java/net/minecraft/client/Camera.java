// Stand-in for Minecraft's net.minecraft.client.Camera: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the view is: at the camera entity's eyes, in the open air. */
public class Camera {
    private final net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe = new net.minecraft.world.attribute.EnvironmentAttributeProbe();

    public net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe() { return attributeProbe; }
    public Entity entity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 position() {
        Entity e = entity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
