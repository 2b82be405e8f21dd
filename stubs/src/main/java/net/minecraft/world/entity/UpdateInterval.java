// Stand-in for Minecraft's net.minecraft.world.entity.UpdateInterval: only what this project calls.
package net.minecraft.world.entity;

public record UpdateInterval(int ticks) {
    /** Never sends position updates on its own. */
    public static final UpdateInterval NEVER = new UpdateInterval(0);

    public static UpdateInterval periodic(int ticks) {
        return new UpdateInterval(ticks);
    }
}
