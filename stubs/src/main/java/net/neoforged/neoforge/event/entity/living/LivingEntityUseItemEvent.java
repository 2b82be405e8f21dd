// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
    private int duration;

    protected LivingEntityUseItemEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
        super(entity);
        this.item = item;
        this.duration = duration;
    }

    /** The item being used (for Finish, as it was before use). */
    public net.minecraft.world.item.ItemStack getItem() { return item; }

    /** Use begins; cancellable. */
    public static class Start extends LivingEntityUseItemEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Start(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    /** Use finished: the item was eaten, drunk or used up. */
    public static class Finish extends LivingEntityUseItemEvent {
        private net.minecraft.world.item.ItemStack result;

        public Finish(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration, net.minecraft.world.item.ItemStack result) {
            super(entity, item, duration);
            this.result = result;
        }
    }

    public LivingEntityUseItemEvent(net.minecraft.world.entity.LivingEntity entity) {
        super(entity);
    }

}
