// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public MobSpawnEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
