// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only what this project calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
    /** The context of {@code entity}; the stand-in's contexts do not depend on the entity. */
    public static CollisionContext of(net.minecraft.world.entity.Entity entity) { return EMPTY; }
    private static final CollisionContext EMPTY = new CollisionContext();
    /** The context of no entity. */
    public static CollisionContext empty() { return EMPTY; }
}
