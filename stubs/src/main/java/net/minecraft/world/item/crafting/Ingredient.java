// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what this project calls.
package net.minecraft.world.item.crafting;

public final class Ingredient implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
    private final java.util.List<net.minecraft.world.item.Item> items;

    /**
     * No check here: an empty list or one holding air is accepted, where the game's Ingredient
     * throws for either.
     */
    private Ingredient(java.util.List<net.minecraft.world.item.Item> items) { this.items = items; }

    /** Any one of {@code items}. */
    public static Ingredient of(net.minecraft.world.level.ItemLike... items) {
        java.util.List<net.minecraft.world.item.Item> list = new java.util.ArrayList<>();
        for (net.minecraft.world.level.ItemLike i : items) list.add(i.asItem());
        return new Ingredient(java.util.List.copyOf(list));
    }

    /** Any one of the listed items, by id. */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC =
            net.minecraft.core.registries.BuiltInRegistries.ITEM.byNameCodec().listOf().xmap(Ingredient::new, i -> i.items);
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            net.minecraft.resources.Identifier.STREAM_CODEC.map(net.minecraft.core.registries.BuiltInRegistries.ITEM::getValue, net.minecraft.core.registries.BuiltInRegistries.ITEM::getKey)
                    .apply(net.minecraft.network.codec.ByteBufCodecs.list())
                    .<Ingredient>map(Ingredient::new, i -> i.items).cast();

    /** The items this ingredient accepts, as registry holders. */
    public java.util.stream.Stream<net.minecraft.core.Holder<net.minecraft.world.item.Item>> items() { return items.stream().map(net.minecraft.world.item.Item::builtInRegistryHolder); }

    @Override public boolean test(net.minecraft.world.item.ItemStack stack) { return stack != null && !stack.isEmpty() && items.contains(stack.getItem()); }
}
