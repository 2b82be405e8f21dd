/*
 * Defines an item that carries one DiskFilesystem in the DISK_FS data component, with a kind
 * string and a capacity fixed at construction. Reads and writes of that component go through the
 * static filesystem and setFilesystem helpers, which both replace the snapshot's capacity with the
 * item's. The tooltip reads usage through the same helper.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.parts.Maker;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Removable storage media. The files live in the {@link ComputerContent#DISK_FS} data component on the item.
 * The capacity is fixed per item; the filesystem's capacity is reconciled to the item's on access.
 */
public final class StorageMediaItem extends Item implements Maker.Stamped {
    private final int capacityBytes;
    private final String kind;

    public StorageMediaItem(Item.Properties properties, String kind, int capacityBytes) {
        // Stacks are limited to one so each disk item keeps its own filesystem component.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.capacityBytes = capacityBytes;
    }

    public int capacityBytes() {
        return capacityBytes;
    }

    public String kind() {
        return kind;
    }

    /** The disk's filesystem snapshot; empty filesystem of the item's capacity if nothing is stored. */
    public static DiskFilesystem filesystem(ItemStack stack) {
        if (!(stack.getItem() instanceof StorageMediaItem media)) {
            // Stacks that are not media get an empty filesystem, whose requested capacity of 1 the
            // constructor raises to 256.
            return new DiskFilesystem(1);
        }
        DiskFilesystem stored = stack.get(ComputerContent.DISK_FS.get());
        if (stored == null) {
            return new DiskFilesystem(media.capacityBytes);
        }
        // A mismatched capacity is corrected only in the returned copy; the component on the stack
        // stays as stored until setFilesystem runs.
        if (stored.capacityBytes() != media.capacityBytes) {
            return stored.copyWithCapacity(media.capacityBytes);
        }
        return stored;
    }

    public static void setFilesystem(ItemStack stack, DiskFilesystem fs) {
        // Stacks that are not storage media are left unchanged.
        if (stack.getItem() instanceof StorageMediaItem media) {
            stack.set(ComputerContent.DISK_FS.get(), fs.copyWithCapacity(media.capacityBytes));
        }
    }

    public static boolean isMedia(ItemStack stack) {
        return stack.getItem() instanceof StorageMediaItem;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        DiskFilesystem fs = filesystem(stack);
        tooltip.accept(Component.literal(kind + " · " + fs.usedBytes() + " / " + capacityBytes + " B"));
        // Counts every key, so directory marker files are included in the shown file count.
        int files = fs.list().size();
        if (files > 0) {
            tooltip.accept(Component.literal(files + (files == 1 ? " file" : " files")));
        }
        Maker.tooltip(stack, tooltip);
    }
}
