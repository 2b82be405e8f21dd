// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDropsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
    private boolean recentlyHit = true;
    /**
     * Unreadable here, unlike NeoForge's getSource.
     */
    private net.minecraft.world.damagesource.DamageSource source;
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> getDrops() { return drops; }
    public boolean isRecentlyHit() { return recentlyHit; }
    public LivingDropsEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

    public LivingDropsEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source,
                            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops, boolean recentlyHit) {
        this(entity);
        this.source = source;
        // Copied, so listener edits miss the caller's list; NeoForge keeps the given collection.
        this.drops.addAll(drops);
        this.recentlyHit = recentlyHit;
    }

}
