package com.melnevex.tech.electronics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * A microcontroller chip with a fixed capacity. Whatever is burned onto it travels with the stack as a
 * {@link Program} component; a chip without one is blank.
 */
public final class MicrocontrollerItem extends Item {
    /**
     * A program burned onto a chip.
     *
     * @param name   the program's module name.
     * @param source the program's source.
     */
    public record Program(
            String name,
            String source) {
        /**
         * Used to save the component; both fields are required, so a stored program without a name
         * or source fails to decode.
         */
        public static final Codec<Program> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.STRING.fieldOf("name").forGetter(Program::name),
                        Codec.STRING.fieldOf("source").forGetter(Program::source))
                .apply(i, Program::new));

        /**
         * Used to sync the component over the network; the field order here is the order on the
         * wire.
         */
        public static final StreamCodec<ByteBuf, Program> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Program::name,
                ByteBufCodecs.STRING_UTF8, Program::source,
                Program::new);
    }

    /** The chip's program capacity in bytes. */
    private final int capacityBytes;

    public MicrocontrollerItem(Properties properties, int capacityBytes) {
        // The stack size is forced to 1 because each chip carries its own program component.
        super(properties.stacksTo(1));
        this.capacityBytes = capacityBytes;
    }

    /** The chip's program capacity in bytes. */
    public int capacityBytes() {
        return capacityBytes;
    }

    /** Whether the stack is a microcontroller. */
    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof MicrocontrollerItem;
    }

    /** The program on the stack, {@code null} if the chip is blank. */
    public static @Nullable Program program(ItemStack stack) {
        return stack.get(ElectronicsContent.MICRO_PROGRAM.get());
    }

    /** Writes the program onto the stack, replacing any previous one. */
    public static void burn(ItemStack stack, Program program) {
        stack.set(ElectronicsContent.MICRO_PROGRAM.get(), program);
    }

    /** A program's size, counted as the length of its source. */
    public static int size(String source) {
        // Counts UTF-16 chars, not encoded bytes, so non-ASCII text measures smaller than its
        // UTF-8 size.
        return source.length();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        Program p = program(stack);
        if (p == null) {
            tooltip.accept(Component.translatable("item.melnevex_tech.microcontroller.blank", capacityBytes)
                    .withStyle(ChatFormatting.GRAY));

            tooltip.accept(Component.translatable("item.melnevex_tech.microcontroller.hint").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Size and capacity are shown side by side; nothing here stops a program being longer
            // than the capacity.
            tooltip.accept(Component.translatable("item.melnevex_tech.microcontroller.program", p.name(), size(p.source()), capacityBytes)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
