// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

/**
 * Unlike NeoForge's event, this stub does not implement ICancellableEvent, so only
 * cancelWithResult marks it canceled.
 */
public class UseItemOnBlockEvent extends net.neoforged.bus.api.Event {
    public enum UsePhase { BLOCK, ITEM_AFTER_BLOCK, ITEM_BEFORE_BLOCK }
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.item.ItemStack stack;
    private final UsePhase phase;
    private net.minecraft.world.InteractionResult result;
    private boolean canceled;
    public UseItemOnBlockEvent(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack, UsePhase phase) { this.player = player; this.level = level; this.pos = pos; this.stack = stack; this.phase = phase; }
    /** The event for a use in its phase: the use's player, level, block, item, face and hand. */
    public UseItemOnBlockEvent(net.minecraft.world.item.context.UseOnContext context, UsePhase phase) { this(context.getPlayer(), context.getLevel(), context.getClickedPos(), context.getItemInHand(), phase); face = context.getClickedFace(); hand = context.getHand(); }
    public boolean isCanceled() { return canceled; }
    public net.minecraft.world.InteractionResult getCancellationResult() { return result; }
    public UsePhase getUsePhase() { return phase; }
    public net.minecraft.world.item.ItemStack getItemStack() { return stack; }
    public net.minecraft.world.level.Level getLevel() { return level; }
    public net.minecraft.core.BlockPos getPos() { return pos; }
    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
    public void cancelWithResult(net.minecraft.world.InteractionResult result) { this.result = result; this.canceled = true; }
    private net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
    private net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
    public net.minecraft.core.Direction getFace() { return face; }
    /**
     * Builds a new context that hits the block's centre rather than the clicked point, unlike
     * NeoForge, which returns the context the event was made with.
     */
    public net.minecraft.world.item.context.UseOnContext getUseOnContext() {
        return new net.minecraft.world.item.context.UseOnContext(level, player, hand, stack,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(pos), face, pos, false));
    }
}
