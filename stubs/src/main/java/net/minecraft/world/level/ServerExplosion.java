// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: only what this project calls.
package net.minecraft.world.level;

public class ServerExplosion {
    /** The entity that went off, and the one that set it off: none for the stand-in's blasts. */
    public net.minecraft.world.entity.Entity getDirectSourceEntity() { return null; }
    public net.minecraft.world.entity.LivingEntity getIndirectSourceEntity() { return null; }
}
