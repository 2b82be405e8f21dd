// Stand-in for Minecraft's net.minecraft.world.item.Item: only what this project calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public net.minecraft.core.Holder<Item> builtInRegistryHolder() { return net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(this); }
    /** The components every stack of the item starts with. */
    public net.minecraft.core.component.DataComponentMap components() {
        return new net.minecraft.core.component.DataComponentMap(properties().components());
    }
    /** Another stack clicked onto this one in a slot; {@code true} when the item handled it. */
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.SlotAccess access) {
        return false;
    }
    /** Used on a block; passes by default. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    public void inventoryTick(ItemStack stack, net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot) { }
    /**
     * Always removes one unless the entity is a creative player; Minecraft's item lets a
     * consumable component decide instead, and leaves the stack alone without one.
     */
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) { stack.consume(1, entity); return stack; }
    public net.minecraft.world.InteractionResult interactLivingEntity(ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** What a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
        default net.minecraft.world.level.Level level() { return null; }
    }
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    public void onUseTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int ticksRemaining) {
    }
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return 0;
    }
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }
    public void appendHoverText(ItemStack stack, TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display,
                                java.util.function.Consumer<Component> tooltip, TooltipFlag flag) {
    }
    /**
     * The bar methods are fixed here: never visible, width 13, white. Minecraft shows the bar for
     * damaged stacks and scales its width and colour by damage.
     */
    public boolean isBarVisible(ItemStack stack) {
        return false;
    }
    public int getBarWidth(ItemStack stack) {
        return 13;
    }
    public int getBarColor(ItemStack stack) {
        return 0xFFFFFF;
    }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack != newStack;
    }
    /** The item placing each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Properties properties() {
        return properties;
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    /** The translation key: item.NAMESPACE.PATH (block.* for block items that ask for it). */
    public String getDescriptionId() {
        // Minecraft fixes this key in the constructor and fails without an id; here a missing id
        // falls back to the registry key, then to item.unregistered.
        Identifier id = properties.id != null ? properties.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey(properties.blockDescription ? "block" : "item");
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    public static class Properties {
        /**
         * These tool and weapon setters, and usingConvertsTo, ignore their arguments, unlike
         * Minecraft, which adds tool, attribute and use-remainder components.
         */
        public Properties pickaxe(net.minecraft.world.item.ToolMaterial material, float attackDamage, float attackSpeed) { return this; }
        public Properties axe(net.minecraft.world.item.ToolMaterial material, float attackDamage, float attackSpeed) { return this; }
        public Properties shovel(net.minecraft.world.item.ToolMaterial material, float attackDamage, float attackSpeed) { return this; }
        public Properties sword(net.minecraft.world.item.ToolMaterial material, float attackDamage, float attackSpeed) { return this; }
        public Properties usingConvertsTo(net.minecraft.world.level.ItemLike item) { return this; }
        private net.minecraft.world.entity.EntityType<?> spawnEggType;
        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) { this.spawnEggType = type; return this; }
        public net.minecraft.world.entity.EntityType<?> spawnEggType() { return spawnEggType; }
        ResourceKey<Item> id;
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean blockDescription;
        final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Item> id() {
            return id;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        /**
         * Keeps maxDamage only as a field: unlike Minecraft, no max-damage or damage component
         * goes on the stacks.
         */
        public Properties durability(int max) {
            this.maxDamage = max;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescription = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** The components every stack of the item starts with. */
        public Map<DataComponentType<?>, Object> components() {
            return components;
        }
    }
}
