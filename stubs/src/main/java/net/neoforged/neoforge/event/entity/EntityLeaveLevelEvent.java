// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public net.minecraft.world.level.Level getLevel() {
        return getEntity().level();
    }
    public EntityLeaveLevelEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
