// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: only what this project calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
    private final net.minecraft.world.phys.Vec3 from;
    private final net.minecraft.world.phys.Vec3 to;
    private final Block block;
    private final Fluid fluid;
    /**
     * This stub ignores the entity argument, while Minecraft's ClipContext builds its collision
     * context from it.
     */
    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; }
    public net.minecraft.world.phys.Vec3 getFrom() { return from; }
    public net.minecraft.world.phys.Vec3 getTo() { return to; }
}
