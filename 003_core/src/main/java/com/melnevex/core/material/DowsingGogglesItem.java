/*
 * Stores one sample item on the goggles as the LENS data component and lets a player swap it in or
 * out by clicking stacks onto the goggles in an inventory slot. lens and tuning read that
 * component, and tuning hands the sample to DowsingGoggles.sampleTarget to get its ore family. The
 * tooltip shows the sample and its family, plus the cost and radius of each of the three pulse
 * levels as DowsingGoggles reports them.
 */
package com.melnevex.core.material;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The goggles hold one sample item as a {@link DowsingGoggles#LENS lens}, set and taken out by
 * clicking in the inventory the way a bundle is filled and emptied.
 */
public class DowsingGogglesItem extends Item {

    public DowsingGogglesItem(Properties properties) {
        super(properties);
    }

    /** The lens in the frame — the item it samples, or empty. */
    public static ItemStack lens(ItemStack goggles) {
        ItemStackTemplate sample = goggles.get(DowsingGoggles.LENS.get());
        // A missing component gives ItemStack.EMPTY; otherwise a new stack is built from the
        // stored template.
        return sample == null ? ItemStack.EMPTY : sample.create();
    }

    /** The family the lens reads, if one is set and knows how. */
    public static Optional<DowsingTarget> tuning(ItemStack goggles) {
        ItemStack sample = lens(goggles);
        // An empty lens gives no target without asking sampleTarget.
        return sample.isEmpty() ? Optional.empty() : DowsingGoggles.sampleTarget(sample);
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, Slot slot,
                                            ClickAction clickAction, Player player, SlotAccess access) {
        // Only a single pair of goggles takes part; on a larger stack the click falls back to the
        // default handling.
        if (self.getCount() != 1) {
            return false;
        }
        ItemStackTemplate in = self.get(DowsingGoggles.LENS.get());
        if (clickAction == ClickAction.PRIMARY && !other.isEmpty()) {
            // Items that tune nothing are left to the default click handling.
            if (DowsingGoggles.sampleTarget(other).isEmpty()) {
                return false;
            }
            // Refused when the slot can't be changed, or when a lens is already in and the carried
            // stack is the same item with the same components or holds more than one; the fail
            // sound plays and the click is consumed.
            if (!slot.allowModification(player)
                    || in != null && (ItemStack.isSameItemSameComponents(other, in)
                    || other.getCount() != 1)) {
                player.playSound(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, 1.0F);
                return true;
            }
            // Only one item goes in; with a lens already in, the old lens replaces the carried
            // single item, otherwise one item is taken from the carried stack.
            self.set(DowsingGoggles.LENS.get(), ItemStackTemplate.fromNonEmptyStack(other, 1));
            if (in != null) {
                access.set(in.create());
            } else {
                other.shrink(1);
            }
            player.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 1.2F);
            changed(player);
            return true;
        }
        // A right click with an empty cursor takes the lens out onto the cursor.
        if (clickAction == ClickAction.SECONDARY && other.isEmpty() && in != null) {
            if (!slot.allowModification(player)) {
                return false;
            }
            self.remove(DowsingGoggles.LENS.get());
            access.set(in.create());
            player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8F, 1.2F);
            changed(player);
            return true;
        }
        return false;
    }

    private static void changed(Player player) {
        // Guards against a null menu before signalling that the inventory slots changed.
        if (player.containerMenu != null) {
            player.containerMenu.slotsChanged(player.getInventory());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        ItemStack sample = lens(stack);
        String key = "item.melnevex_core.dowsing_goggles.tooltip.";
        if (sample.isEmpty()) {
            tooltip.accept(Component.translatable(key + "empty").withStyle(ChatFormatting.GRAY));
        } else {
            // The family's name, or the sample's own name if it names no family.
            Component family = DowsingGoggles.sampleTarget(sample)
                    .map(DowsingTarget::name)
                    .orElse(sample.getHoverName());
            tooltip.accept(Component.translatable(key + "lens", sample.getHoverName(), family)
                    .withStyle(ChatFormatting.GOLD));
            tooltip.accept(Component.translatable(key + "remove").withStyle(ChatFormatting.GRAY));
        }
        tooltip.accept(Component.translatable(key + "how", Component.keybind("key.melnevex_core.dowse"))
                .withStyle(ChatFormatting.GRAY));
        // The costs and radii come from DowsingGoggles, so the tooltip follows any change to them.
        tooltip.accept(Component.translatable(key + "pulses",
                DowsingGoggles.cost(1), DowsingGoggles.radius(1),
                DowsingGoggles.cost(2), DowsingGoggles.radius(2),
                DowsingGoggles.cost(3), DowsingGoggles.radius(3))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + "glow", 16, 8)
                .withStyle(ChatFormatting.GRAY));
    }
}
