package com.melnevex.core.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a dowsing rod is tuned to: an ore-type identified by its
 * {@code c:ores/<metal>} tag, plus a display name captured at tuning time.
 */
public record DowsingTarget(TagKey<Block> ores, Component name) {
    public static final Codec<DowsingTarget> CODEC = RecordCodecBuilder.create(i -> i.group(
        TagKey.codec(Registries.BLOCK).fieldOf("ores").forGetter(DowsingTarget::ores),
        ComponentSerialization.CODEC.fieldOf("name").forGetter(DowsingTarget::name)
    ).apply(i, DowsingTarget::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, DowsingTarget> STREAM_CODEC = StreamCodec.composite(
        TagKey.streamCodec(Registries.BLOCK), DowsingTarget::ores,
        ComponentSerialization.STREAM_CODEC, DowsingTarget::name,
        DowsingTarget::new
    );

    private static final String ORES = "ores/";
    private static final String RAW = "raw_materials/";

    public static Optional<DowsingTarget> ofBlock(BlockState state) {
        // The first matching tag is used, so a block carrying several c:ores/ tags tunes to
        // whichever the stream yields first.
        return state.typeHolder().tags()
            .filter(t -> t.location().getNamespace().equals("c") && t.location().getPath().startsWith(ORES))
            .findFirst()
            .map(DowsingTarget::named);
    }

    /** An ore or raw material item yields its metal's ore tag, if any block carries it. */
    public static Optional<DowsingTarget> ofItem(ItemStack stack) {
        if (stack.isEmpty())
            return Optional.empty();
        // Both c:ores/iron and c:raw_materials/iron map to the block tag c:ores/iron.
        return stack.typeHolder().tags()
            .map(TagKey::location)
            .filter(l -> l.getNamespace().equals("c")
                && (l.getPath().startsWith(ORES) || l.getPath().startsWith(RAW)))
            .map(l -> l.getPath().startsWith(ORES)
                ? l.getPath().substring(ORES.length())
                : l.getPath().substring(RAW.length()))
            .filter(metal -> !metal.isEmpty() && metal.indexOf('/') < 0)
            .map(metal -> TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", ORES + metal)))
            .filter(DowsingTarget::hasBlocks)
            .findFirst()
            .map(DowsingTarget::named);
    }

    /** Whether the block tag exists and holds at least one block. */
    static boolean hasBlocks(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.get(tag).map(s -> s.size() > 0).orElse(false);
    }

    /**
     * Names the target after a non-deepslate block of the tag if there is one,
     * else any block of it, else the tag's metal name.
     */
    static DowsingTarget named(TagKey<Block> tag) {
        // A display name is captured at tuning time and stored in the component, so it is not
        // looked up again later.
        Component name = BuiltInRegistries.BLOCK.get(tag)
            .flatMap(set -> set.stream()
                .map(Holder::value)
                .filter(b -> !BuiltInRegistries.BLOCK.getKey(b).getPath().startsWith("deepslate_"))
                .findFirst()
                .or(() -> set.stream().map(Holder::value).findFirst()))
            .map(Block::getName)
            .orElseGet(() -> Component.literal(tag.location().getPath().substring(ORES.length())));
        return new DowsingTarget(tag, name);
    }
}
