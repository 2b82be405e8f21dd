package com.melnevex.magic.school.xenomancy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Tools bound to their wielder: they never exist as dropped items and are
 * removed from any other container they are put into.
 */
public final class BoundTools {
    /** The bound tool suited to mining {@code state}; the blade otherwise. */
    public static Item forBlock(@Nullable BlockState state) {
        // Null or air falls through to the blade. Tags are checked axe, then shovel, then pickaxe,
        // so a block in several tags gets the first match.
        if (state != null && !state.isAir()) {
            if (state.is(BlockTags.MINEABLE_WITH_AXE)) {
                return XenoContent.FOLD_AXE.get();
            }
            if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                return XenoContent.FOLD_SPADE.get();
            }
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                return XenoContent.FOLD_PICK.get();
            }
        }
        return XenoContent.FOLD_BLADE.get();
    }

    /** An empty hand, main hand first, or null when both are full. */
    public static @Nullable InteractionHand freeHand(Player player) {
        if (player.getMainHandItem().isEmpty()) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.getOffhandItem().isEmpty()) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    /** Puts a bound tool expiring after {@code ticks} into a free hand; false if there is none. */
    public static boolean give(Player player, Item tool, int ticks) {
        InteractionHand hand = freeHand(player);
        if (hand == null) {
            return false;
        }
        ItemStack stack = new ItemStack(tool);
        // The expiry is absolute game time, so 200 ticks given at time 1000 expire at 1200.
        stack.set(XenoContent.BOUND.get(),
                new XenoContent.Bound(player.getUUID(), player.level().getGameTime() + ticks));
        // This overwrites the hand, which is safe only because freeHand returned an empty one.
        player.setItemInHand(hand, stack);
        return true;
    }

    /** Removes every bound tool from the player's inventory and returns how many. */
    public static int takeAll(Player player) {
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // This matches by item type alone, so bound tools owned by other players are removed
            // and counted too.
            if (inv.getItem(i).getItem() instanceof BoundToolItem) {
                inv.setItem(i, ItemStack.EMPTY);
                n++;
            }
        }
        return n;
    }

    /** Whether {@code stack} is a bound tool owned by {@code owner}. */
    public static boolean boundTo(ItemStack stack, UUID owner) {
        XenoContent.Bound bound = stack.get(XenoContent.BOUND.get());
        return stack.getItem() instanceof BoundToolItem
                && bound != null
                && bound.owner().equals(owner);

    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(BoundTools::noItemEntity);
        NeoForge.EVENT_BUS.addListener(BoundTools::stored);
    }

    /** A bound tool never lands as an item entity; it vanishes in smoke. */
    private static void noItemEntity(EntityJoinLevelEvent event) {
        // Only server-side item entities are cancelled; client joins are left alone.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        if (item.getItem().getItem() instanceof BoundToolItem) {
            // Cancelling the join keeps the item from ever spawning, so the tool is lost rather
            // than dropped.
            event.setCanceled(true);
            level.sendParticles(ParticleTypes.SMOKE,
                    item.getX(), item.getY() + 0.2, item.getZ(), 6, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /** Bound tools left in a container other than the player's inventory are removed when it closes. */
    private static void stored(PlayerContainerEvent.Close event) {
        for (Slot slot : event.getContainer().slots) {
            // Slots that belong to any Inventory are skipped, so tools stay in the player's own
            // slots while other containers are cleared.
            if (slot.container instanceof Inventory) {
                continue;
            }
            if (slot.getItem().getItem() instanceof BoundToolItem) {
                slot.set(ItemStack.EMPTY);
            }
        }
    }

    /** The block state the player is looking at within {@code reach}, or null. */
    static @Nullable BlockState aimed(Player player, double reach) {
        HitResult hit =
                player.pick(reach, 0.0F, false);
        // Both the type check and the pattern are needed: a missed pick can still be a
        // BlockHitResult with type MISS.
        if (!(hit instanceof BlockHitResult block)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos pos = block.getBlockPos();
        return player.level().getBlockState(pos);
    }

    private BoundTools() {}
}
