package com.melnevex.tech.computer.parts;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Computer parts: CPUs (clock and power), RAM (size and power), NICs (power).
 * The stats live on the item and print in the hover tooltip.
 */
public final class PartItem extends Item implements Maker.Stamped {
    public enum Kind { CPU, RAM, NIC }

    private final Kind kind;
    private final int clockHz;
    private final int ramBytes;
    private final long idleMilliwatts;
    private final long busyMilliwatts;

    private PartItem(Properties properties, Kind kind, int clockHz, int ramBytes,
                     long idleMilliwatts, long busyMilliwatts) {
        // Parts never stack, so each stack keeps its own maker stamp and hardware id.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.clockHz = clockHz;
        this.ramBytes = ramBytes;
        this.idleMilliwatts = idleMilliwatts;
        this.busyMilliwatts = busyMilliwatts;
    }

    public static PartItem cpu(Properties p, int clockHz, long idleMilliwatts, long busyMilliwatts) {
        return new PartItem(p, Kind.CPU, clockHz, 0, idleMilliwatts, busyMilliwatts);
    }

    public static PartItem ram(Properties p, int ramBytes, long milliwatts) {
        // RAM stores its draw as idle with zero busy draw; NICs do the same.
        return new PartItem(p, Kind.RAM, 0, ramBytes, milliwatts, 0);
    }

    public static PartItem nic(Properties p, long milliwatts) {
        return new PartItem(p, Kind.NIC, 0, 0, milliwatts, 0);
    }

    /** The NIC's hardware id, or null if it has none yet. */
    public static @Nullable String hwId(ItemStack stack) {
        return stack.get(PartsContent.HW_ID.get());
    }

    /**
     * The NIC's hardware id, minted on first call: six random hex digits,
     * kept on the stack from then on.
     */
    public static String ensureHwId(ItemStack stack) {
        String id = hwId(stack);
        if (id != null) {
            return id;
        }
        // Same format as the router's port ids: six zero-padded lowercase hex digits.
        id = String.format(Locale.ROOT, "%06x",
                ThreadLocalRandom.current().nextInt(0x1_000_000));
        stack.set(PartsContent.HW_ID.get(), id);
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public int clockHz() {
        return clockHz;
    }

    public int ramBytes() {
        return ramBytes;
    }

    public long idleMilliwatts() {
        return idleMilliwatts;
    }

    public long busyMilliwatts() {
        return busyMilliwatts;
    }

    /** Is this item of the given part kind? */
    public static boolean is(ItemStack stack, Kind kind) {
        return stack.getItem() instanceof PartItem p && p.kind == kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        Component spec = switch (kind) {
            case CPU -> Component.translatable("item.melnevex_tech.part.cpu.spec",
                    megahertz(clockHz), watts(idleMilliwatts), watts(idleMilliwatts + busyMilliwatts));
            case RAM -> Component.translatable("item.melnevex_tech.part.ram.spec",
                    ramBytes / 1024, watts(idleMilliwatts));
            case NIC -> Component.translatable("item.melnevex_tech.part.nic.spec",
                    hwId(stack) == null ? "-" : hwId(stack), watts(idleMilliwatts));
        };
        tooltip.accept(spec.copy().withStyle(ChatFormatting.GRAY));
        Maker.tooltip(stack, tooltip);
    }

    /** Hertz as megahertz with one decimal. */
    public static String megahertz(int hz) {
        // Root locale keeps a dot as the decimal mark; 1_000_000 Hz prints "1.0".
        return String.format(Locale.ROOT, "%.1f", hz / 1_000_000.0);
    }

    /** Milliwatts as watts with one decimal, for the tooltip. */
    public static String watts(long milliwatts) {
        return String.format(Locale.ROOT, "%.1f", milliwatts / 1000.0);
    }
}
