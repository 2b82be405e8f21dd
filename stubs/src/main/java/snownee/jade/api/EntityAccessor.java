// Stand-in for Jade's snownee.jade.api.EntityAccessor: only what this project calls.
package snownee.jade.api;

public interface EntityAccessor {
    net.minecraft.world.entity.Entity getEntity();
}
