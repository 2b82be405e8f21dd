package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.StorageMediaItem;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.computer.parts.PartsContent;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A rack chassis item, in one of two kinds.
 *
 * <p><strong>Built-in</strong>: a fixed spec (clock, RAM, flash, power draw) and a
 * flash filesystem stored on the stack itself.</p>
 *
 * <p><strong>Modular</strong>: an empty case with five part slots:
 * <ul>
 *   <li>0 {@code SLOT_CPU}: a CPU {@link PartItem};</li>
 *   <li>1 {@code SLOT_RAM1}, 2 {@code SLOT_RAM2}: RAM parts;</li>
 *   <li>3 {@code SLOT_DRIVE}: a {@link StorageMediaItem}, which holds the filesystem;</li>
 *   <li>4 {@code SLOT_NIC}: an optional network part.</li>
 * </ul>
 * Its spec is computed from the fitted parts by {@link #specOf}.</p>
 */
public final class ChassisItem extends Item implements Maker.Stamped {

    /** Part slot indices and their names. */
    public static final int SLOT_CPU = 0;
    public static final int SLOT_RAM1 = 1;
    public static final int SLOT_RAM2 = 2;
    public static final int SLOT_DRIVE = 3;
    public static final int SLOT_NIC = 4;
    public static final int PART_SLOTS = 5;
    /**
     * Indexed by slot number; both RAM slots share the name "memory".
     */
    public static final String [] SLOT_NAMES = {"cpu", "memory", "memory", "drive", "network"};

    private final int units;
    private final int clockHz;      // built-in only; zero for modular
    private final int flashBytes;   // built-in only
    private final int ramBytes;     // built-in only
    private final long idleMilliwatts;
    private final long busyMilliwatts;
    private final boolean modular;

    private ChassisItem(Properties properties, int units, boolean modular, int clockHz,
                        int flashBytes, int ramBytes, long idleMilliwatts, long busyMilliwatts) {
        super(properties);
        this.units = units;
        this.modular = modular;
        this.clockHz = clockHz;
        this.flashBytes = flashBytes;
        this.ramBytes = ramBytes;
        this.idleMilliwatts = idleMilliwatts;
        this.busyMilliwatts = busyMilliwatts;
    }

    /** A built-in chassis with a fixed spec. */
    public static ChassisItem builtIn(Properties p, int units, int clockHz, int flashBytes,
                                      int ramBytes, long idleMilliwatts, long busyMilliwatts) {
        return new ChassisItem(p, units, false, clockHz, flashBytes, ramBytes, idleMilliwatts, busyMilliwatts);
    }

    /** An empty modular case; only the frame's own idle draw is fixed. */
    public static ChassisItem modular(Properties p, int units, long baseMilliwatts) {
        // Busy draw starts at zero; specOf adds the CPU's busy draw.
        return new ChassisItem(p, units, true, 0, 0, 0, baseMilliwatts, 0);
    }

    public int units() { return units; }
    public boolean modular() { return modular; }
    public static boolean isChassis(ItemStack stack) { return stack.getItem() instanceof ChassisItem; }
    public static int unitsOf(ItemStack stack) { return stack.getItem() instanceof ChassisItem c ? c.units : 0; }

    /** A chassis' effective spec; {@code fault} is null when it can run, else what is missing. */
    public record Spec(int clockHz, int ramBytes, long idleMilliwatts, long busyMilliwatts,
                       int storageBytes, @Nullable String fault) {}

    /** The spec of either kind: fixed for built-in, computed from the parts for modular. */
    public static Spec spec(ItemStack stack) {
        if (!(stack.getItem() instanceof ChassisItem c)) return new Spec(0, 0, 0, 0, 0, "not a chassis");
        if (!c.modular) return new Spec(c.clockHz, c.ramBytes, c.idleMilliwatts, c.busyMilliwatts, c.flashBytes, null);
        return specOf(c, parts(stack));
    }

    /** The modular spec: the frame's idle draw plus whatever the fitted parts add. */
    public static Spec specOf(ChassisItem c, List<ItemStack> parts) {
        // Only the CPU adds busy draw; RAM and NIC add to idle only.
        long idle = c.idleMilliwatts, busy = 0;
        int clock = 0;
        // A stack in the wrong slot, or of the wrong kind, counts as absent.
        if (parts.get(SLOT_CPU).getItem() instanceof PartItem cpu && cpu.kind() == PartItem.Kind.CPU) {
            clock = cpu.clockHz();
            idle += cpu.idleMilliwatts();
            busy += cpu.busyMilliwatts();
        }
        int ram = 0;
        for (int slot : new int[]{SLOT_RAM1, SLOT_RAM2}) {
            if (parts.get(slot).getItem() instanceof PartItem m && m.kind() == PartItem.Kind.RAM) {
                ram += m.ramBytes();
                idle += m.idleMilliwatts();
            }
        }
        int storage = parts.get(SLOT_DRIVE).getItem() instanceof StorageMediaItem media ? media.capacityBytes() : 0;
        if (parts.get(SLOT_NIC).getItem() instanceof PartItem nic && nic.kind() == PartItem.Kind.NIC)
            idle += nic.idleMilliwatts();
        // Faults are checked in order CPU, memory, drive, so only the first missing part is
        // reported.
        String fault = clock == 0 ? "no CPU" : ram == 0 ? "no memory" : storage == 0 ? "no drive" : null;
        return new Spec(clock, ram, idle, busy, storage, fault);
    }

    /** Translation key suffix for a fault, e.g. "no drive" becomes "no_drive". */
    public static String faultKey(String fault) { return fault.replace(' ', '_').toLowerCase(Locale.ROOT); }

    /** Whether this stack may go into this part slot. */
    public static boolean fits(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_CPU -> PartItem.is(stack, PartItem.Kind.CPU);
            case SLOT_RAM1, SLOT_RAM2 -> PartItem.is(stack, PartItem.Kind.RAM);
            case SLOT_DRIVE -> StorageMediaItem.isMedia(stack);
            case SLOT_NIC -> PartItem.is(stack, PartItem.Kind.NIC);
            default -> false;
        };
    }

    /** The fitted parts, padded with empty stacks to the slot count. */
    public static NonNullList<ItemStack> parts(ItemStack stack) {
        NonNullList<ItemStack> out = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        ItemContainerContents stored = stack.get(PartsContent.PARTS.get());
        // Stored contents shorter than the slot list leave the remaining slots empty, so later
        // get(slot) calls stay in range.
        if (stored != null) stored.copyInto(out);
        return out;
    }

    public static void setParts(ItemStack stack, List<ItemStack> parts) {
        stack.set(PartsContent.PARTS.get(), ItemContainerContents.fromItems(parts));
    }

    /** The filesystem: the drive's for modular, else the stack's own, else a fresh empty one. */
    public static DiskFilesystem files(ItemStack stack) {
        if (stack.getItem() instanceof ChassisItem c && c.modular)
            return StorageMediaItem.filesystem(parts(stack).get(SLOT_DRIVE));
        DiskFilesystem fs = stack.get(ComputerContent.DISK_FS.get());
        if (fs != null) return fs;
        // A non-chassis stack falls back to 8,000 bytes.
        return new DiskFilesystem(stack.getItem() instanceof ChassisItem chassis ? chassis.flashBytes : 8_000);
    }

    public static void setFiles(ItemStack stack, DiskFilesystem fs) {
        if (stack.getItem() instanceof ChassisItem c && c.modular) {
            NonNullList<ItemStack> parts = parts(stack);
            // Copied so that writing the filesystem changes the stack only through setParts, not
            // the stored component in place.
            ItemStack drive = parts.get(SLOT_DRIVE).copy();
            // A modular chassis without a drive silently drops the write.
            if (!StorageMediaItem.isMedia(drive)) return; // no medium, no disk
            StorageMediaItem.setFilesystem(drive, fs);
            parts.set(SLOT_DRIVE, drive);
            setParts(stack, parts);
            return;
        }
        stack.set(ComputerContent.DISK_FS.get(), fs);
    }

    /** The fitted drive's kind for modular chassis; "Flash" otherwise. */
    public static String storageKind(ItemStack stack) {
        if (stack.getItem() instanceof ChassisItem c && c.modular
                && parts(stack).get(SLOT_DRIVE).getItem() instanceof StorageMediaItem media)
            return media.kind();
        return "Flash";
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!modular) return InteractionResult.PASS; // a built-in chassis has no parts to fit
        if (player instanceof ServerPlayer sp) {
            ItemStack held = player.getItemInHand(hand);
            // The hand is written to the opening buffer so the client side builds its menu on the
            // same held stack.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new ChassisPartsMenu(id, inv, hand, held), held.getHoverName()),
                    (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        }
        // SUCCESS on both sides; only the server opens the menu.
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        if (modular) {
            Spec s = spec(stack);
            tooltip.accept(Component.translatable("item.melnevex_tech.chassis.case", units,
                    PartItem.watts(idleMilliwatts)).withStyle(ChatFormatting.GRAY));
            if (s.fault() == null) {
                tooltip.accept(Component.translatable("item.melnevex_tech.chassis.fitted",
                        PartItem.megahertz(s.clockHz()), s.ramBytes() / 1024, s.storageBytes() / 1000,
                        PartItem.watts(s.idleMilliwatts()), PartItem.watts(s.idleMilliwatts() + s.busyMilliwatts()))
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // The key comes from the fault text, e.g. "no CPU" gives "...missing.no_cpu".
                tooltip.accept(Component.translatable("item.melnevex_tech.chassis.missing." + faultKey(s.fault()))
                        .withStyle(ChatFormatting.RED));
            }
            for (ItemStack part : parts(stack)) {
                if (part.isEmpty()) continue;
                // One line per fitted part, with its maker when it has one.
                String maker = Maker.of(part);
                tooltip.accept(Component.literal(" - ").append(part.getHoverName())
                        .append(maker.isEmpty() ? Component.empty()
                                : Component.translatable("item.melnevex_tech.part.by", maker))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            tooltip.accept(Component.translatable("item.melnevex_tech.chassis.parts_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.accept(Component.translatable("item.melnevex_tech.chassis.spec",
                    units, clockHz / 1000, flashBytes / 1000, PartItem.watts(idleMilliwatts),
                    PartItem.watts(idleMilliwatts + busyMilliwatts)).withStyle(ChatFormatting.GRAY));
            DiskFilesystem fs = stack.get(ComputerContent.DISK_FS.get());
            // Used space is shown to one decimal in kB, e.g. 1,234 bytes shows as "1.2".
            if (fs != null) tooltip.accept(Component.translatable("item.melnevex_tech.chassis.used",
                    String.format(Locale.ROOT, "%.1f", fs.usedBytes() / 1000.0), flashBytes / 1000)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        Maker.tooltip(stack, tooltip);
        tooltip.accept(Component.translatable("item.melnevex_tech.chassis.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
