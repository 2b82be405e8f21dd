package com.melnevex.tech.machine.base;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What the machines' menus share: the reach check and the frame of a shift-click. */
public final class MachineMenus {

    private MachineMenus() {
    }

    /** Where a shift-click sends the stack taken from slot {@code index}: whether any of it moved. */
    public interface Move {
        boolean apply(ItemStack stack, int index);
    }

    /** One shift-click on slot {@code index}: what was there, or empty when nothing moved. */
    public static ItemStack quickMove(List<Slot> slots, int index, Move move) {
        // An index outside the slot list moves nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The copy is taken before the move changes the live stack; it is what the caller gets
        // back.
        ItemStack copy = stack.copy();
        // Returning empty when nothing moved ends the shift-click.
        if (!move.apply(stack, index)) return ItemStack.EMPTY;
        // An emptied slot is cleared; a partly moved stack only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    /** Whether a machine of {@code type} still stands where the menu opened and the player is within 8 blocks. */
    public static boolean stillValid(ContainerLevelAccess access, Player player, Class<? extends BlockEntity> type) {
        // 64 is 8 squared, measured from the block's centre. With NULL access the default true is
        // returned.
        return access.evaluate((level, pos) -> type.isInstance(level.getBlockEntity(pos))
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }
}
