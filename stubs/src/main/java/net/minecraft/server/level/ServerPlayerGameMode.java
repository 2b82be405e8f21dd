// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what this project calls.
package net.minecraft.server.level;

import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

public class ServerPlayerGameMode {
    private net.minecraft.world.level.GameType type = net.minecraft.world.level.GameType.SURVIVAL;
    private ServerLevel level;
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public net.minecraft.world.level.GameType getGameModeForPlayer() { return type; }
    void setGameModeForPlayer(net.minecraft.world.level.GameType type) { this.type = type; }
    public void setLevel(ServerLevel level) { this.level = level; }
    /** The player breaks the block at {@code pos} in the mode's level, the player's own until one is set (dropping, unless creative); true when something was there. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        // No break event, tool check or permission check runs before the block goes, unlike the
        // game's destroyBlock.
        return (level != null ? level : player.level()).destroyBlock(pos, !player.isCreative(), player);
    }
    /**
     * The player uses {@code stack} in {@code hand} on nothing in particular, as the game does: RightClickItem first (a cancel
     * answers its result), then the item's use, which leaves in the hand what it makes of the held stack (the stand-in's
     * results carry no stack of their own); a stack the use emptied leaves the hand empty.
     */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        var click = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand));
        if (click.isCanceled()) return click.getCancellationResult();
        // Spectator mode and item cooldowns are not checked first, as they are in the game.
        var result = stack.getItem().use(level, player, hand);
        if (player.getItemInHand(hand).isEmpty()) player.setItemInHand(hand, net.minecraft.world.item.ItemStack.EMPTY);
        return result;
    }
    /**
     * The player uses {@code stack} on the block {@code hit} names, as the game does: RightClickBlock first; then, unless it
     * denies the block (or the player is sneaking with something in either hand and it doesn't allow it), UseItemOnBlockEvent's
     * BLOCK phase and the block's use with the item (its plain use for the main hand when the item leaves it that); then, unless
     * it denies the item, the ITEM_AFTER_BLOCK phase and the item's useOn (its count kept for infinite materials). It stops
     * where an event is cancelled (with its result) or a use is consumed.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack,
                                                           net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        var click = net.neoforged.neoforge.common.CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (click.isCanceled()) return click.getCancellationResult();
        var context = new net.minecraft.world.item.context.UseOnContext(level, player, hand, stack, hit);
        boolean sneakPast = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (click.getUseBlock() == net.minecraft.util.TriState.TRUE || click.getUseBlock() != net.minecraft.util.TriState.FALSE && !sneakPast) {
            var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(context, UseItemOnBlockEvent.UsePhase.BLOCK));
            if (event.isCanceled()) return event.getCancellationResult();
            var state = level.getBlockState(hit.getBlockPos());
            var result = state.useItemOn(stack, level, player, hand, hit);
            if (result instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction && hand == net.minecraft.world.InteractionHand.MAIN_HAND) result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty() || click.getUseItem() == net.minecraft.util.TriState.FALSE) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(context, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK));
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        var result = stack.useOn(context);
        if (player.hasInfiniteMaterials()) stack.setCount(count);
        return result;
    }
}
