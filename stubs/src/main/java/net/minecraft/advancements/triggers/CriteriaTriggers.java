// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriteriaTriggers: only what this project calls.
package net.minecraft.advancements.triggers;

public class CriteriaTriggers {
    public static final PlayerInteractTrigger PLAYER_INTERACTED_WITH_ENTITY = new PlayerInteractTrigger();
    public static final ItemUsedOnLocationTrigger ITEM_USED_ON_BLOCK = new ItemUsedOnLocationTrigger();
    public static final DefaultBlockInteractionTrigger DEFAULT_BLOCK_USE = new DefaultBlockInteractionTrigger();

    /** Advancement trigger for using a hand on an entity; the stand-in grants nothing. */
    public static final class PlayerInteractTrigger {
        public void trigger(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.Entity target) { }
    }

    /** Advancement trigger for an item used on a block; the stand-in grants nothing. */
    public static final class ItemUsedOnLocationTrigger {
        public void trigger(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) { }
    }

    /** Advancement trigger for a block's plain use; the stand-in grants nothing. */
    public static final class DefaultBlockInteractionTrigger {
        public void trigger(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos pos) { }
    }
}
