// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only what this project calls.
package net.minecraft.tags;

public class ItemTags {
    private static TagKey<net.minecraft.world.item.Item> create(String name) { return TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace(name)); }
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> CANDLES = create("candles");
    public static final TagKey<net.minecraft.world.item.Item> COALS = create("coals");
    public static final TagKey<net.minecraft.world.item.Item> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = create("wool");
}
