// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    /**
     * Always false here, unlike NeoForge, which reports loading from disk.
     */
    private boolean loadedFromDisk;
    public boolean loadedFromDisk() { return loadedFromDisk; }
    public net.minecraft.world.level.Level getLevel() {
        return getEntity().level();
    }
    public EntityJoinLevelEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
