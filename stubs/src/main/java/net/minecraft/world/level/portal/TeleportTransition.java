// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition: only what this project calls.
package net.minecraft.world.level.portal;

public record TeleportTransition(net.minecraft.server.level.ServerLevel newLevel, net.minecraft.world.phys.Vec3 position, net.minecraft.world.phys.Vec3 deltaMovement, float yRot, float xRot, TeleportTransition.PostTeleportTransition postTeleportTransition) {
    /** What happens once an entity has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(net.minecraft.world.entity.Entity entity);
    }

    public static final PostTeleportTransition DO_NOTHING = entity -> { };
    /**
     * Does nothing here; in Minecraft it places a portal ticket at the entity's block position.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> { };
}
