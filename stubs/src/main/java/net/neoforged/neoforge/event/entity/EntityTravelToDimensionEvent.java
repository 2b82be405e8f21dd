// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;

    public EntityTravelToDimensionEvent(net.minecraft.world.entity.Entity entity,
                                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        super(entity);
        this.dimension = dimension;
    }

    /** The dimension the entity is about to travel to. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimension() {
        return dimension;
    }
    public EntityTravelToDimensionEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
