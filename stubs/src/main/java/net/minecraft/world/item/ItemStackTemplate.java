// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: only what this project calls.
package net.minecraft.world.item;

/** An item and a count, kept as a value to make stacks from. */
public record ItemStackTemplate(Item item, int count) {
    public static final com.mojang.serialization.Codec<ItemStackTemplate> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("id").forGetter(t -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(t.item())),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count)
            ).apply(i, (id, count) -> new ItemStackTemplate(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id), count)));
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.composite(
                    net.minecraft.resources.Identifier.STREAM_CODEC.map(net.minecraft.core.registries.BuiltInRegistries.ITEM::getValue, net.minecraft.core.registries.BuiltInRegistries.ITEM::getKey), ItemStackTemplate::item,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, ItemStackTemplate::count,
                    ItemStackTemplate::new);

    /** A template of {@code count} of the stack's item. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack, int count) {
        return new ItemStackTemplate(stack.getItem(), count);
    }

    /** A template of the whole stack: its item and count. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        return new ItemStackTemplate(stack.getItem(), stack.getCount());
    }

    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
