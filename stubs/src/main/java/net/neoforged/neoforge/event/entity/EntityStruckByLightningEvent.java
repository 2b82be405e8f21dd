// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityStruckByLightningEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.entity.LightningBolt lightning;

    /**
     * Always null here; NeoForge gives the striking bolt.
     */
    public net.minecraft.world.entity.LightningBolt getLightning() { return lightning; }
    public EntityStruckByLightningEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
