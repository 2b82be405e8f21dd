// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public net.minecraft.world.level.Level getLevel() { return getEntity().level(); }
    /**
     * With no setter, getCancellationResult always gives PASS here; NeoForge's EntityInteract lets
     * listeners set it.
     */
    public static class EntityInteract extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent { private final net.minecraft.world.InteractionHand hand; private final net.minecraft.world.entity.Entity target; private net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS; public EntityInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity target) { super(player); this.hand = hand; this.target = target; } public net.minecraft.world.entity.Entity getTarget() { return target; } public net.minecraft.world.item.ItemStack getItemStack() { return getEntity().getItemInHand(hand); } public net.minecraft.world.InteractionResult getCancellationResult() { return result; } }
    /** A player used the item in a hand on nothing in particular. */
    public static class RightClickItem extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.InteractionHand hand;
        /**
         * No setter, so always PASS here, unlike NeoForge.
         */
        private net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;

        public RightClickItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
            super(player);
            this.hand = hand;
        }

        public net.minecraft.world.InteractionResult getCancellationResult() { return result; }
    }

    /** A player used a hand on a block; the block and the item may each be allowed or denied. */
    public static class RightClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;
    public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.result = result; }
    public net.minecraft.world.InteractionResult getCancellationResult() { return result; }
        private final net.minecraft.world.InteractionHand hand;
        private final net.minecraft.core.BlockPos pos;
        /**
         * No setter here, so getUseBlock always gives DEFAULT; NeoForge has setUseBlock.
         */
        private net.minecraft.util.TriState useBlock = net.minecraft.util.TriState.DEFAULT;
        private net.minecraft.util.TriState useItem = net.minecraft.util.TriState.DEFAULT;

        public RightClickBlock(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos) {
            super(player);
            this.hand = hand;
            this.pos = pos;
        }

        public net.minecraft.world.InteractionHand getHand() { return hand; }
        public net.minecraft.core.BlockPos getPos() { return pos; }
        public net.minecraft.world.item.ItemStack getItemStack() { return getEntity().getItemInHand(hand); }
        public void setUseItem(net.minecraft.util.TriState state) { this.useItem = state; }
        public net.minecraft.util.TriState getUseBlock() { return useBlock; }
        public net.minecraft.util.TriState getUseItem() { return useItem; }
    }

    public PlayerInteractEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
