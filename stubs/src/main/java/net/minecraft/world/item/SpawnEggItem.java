// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: only what this project calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    private final net.minecraft.world.entity.EntityType<?> type;
    public SpawnEggItem(Item.Properties properties) { super(properties); this.type = properties.spawnEggType(); }
    public static net.minecraft.world.entity.EntityType<?> getType(ItemStack stack) { return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null; }
}
