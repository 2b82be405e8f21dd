package com.melnevex.tech.computer.parts;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The maker stamp: the assembler's company name on a stamped item.
 */
public record Maker(String company) {
    public static final int MAX_LENGTH = 32;
    public static final Codec<Maker> CODEC = Codec.STRING.xmap(Maker::new, Maker::company);
    /**
     * Stream and disk forms are both just the company string; MAX_LENGTH isn't enforced by these
     * codecs.
     */
    public static final StreamCodec<ByteBuf, Maker> STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .map(Maker::new, Maker::company);

    /** A stampable carrier. */
    public interface Stamped {
    }

    /**
     * Stamp the player's name unless the item already carries one -- the
     * first assembler keeps the credit. NICs also get their hardware id here.
     */
    public static void stamp(ItemStack stack, Player player) {
        // Empty stacks, items that can't be stamped, and stacks already stamped are left
        // untouched; that also skips the NIC id.
        if (stack.isEmpty() || !(stack.getItem() instanceof Stamped) || stack.has(PartsContent.MAKER.get())) {
            return;
        }
        // Only a server player stamps the name, but a NIC still gets its hardware id on either
        // side.
        if (player instanceof ServerPlayer sp) {
            stack.set(PartsContent.MAKER.get(), new Maker(Companies.nameOf(sp)));
        }
        if (PartItem.is(stack, PartItem.Kind.NIC)) {
            PartItem.ensureHwId(stack);
        }
    }

    /** The maker's name, or "" for an unstamped item. */
    public static String of(ItemStack stack) {
        Maker m = stack.get(PartsContent.MAKER.get());
        return m == null ? "" : m.company();
    }

    /** The "made by" tooltip line, in gold. */
    public static void tooltip(ItemStack stack, Consumer<Component> tooltip) {
        String company = of(stack);
        if (!company.isEmpty()) {
            tooltip.accept(Component.translatable("item.melnevex_tech.part.made_by", company)
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
