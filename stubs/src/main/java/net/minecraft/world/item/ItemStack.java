// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what this project calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the stack's components in a map. */
public final class ItemStack {
    public SwingAnimation getAttackAnimation() { return SwingAnimation.DEFAULT; }
    public SwingAnimation getInteractAnimation() { return SwingAnimation.DEFAULT; }
    /** Cuts the count down to {@code max} if it is over. */
    public void limitSize(int max) { if (!isEmpty() && getCount() > max) setCount(max); }
    /**
     * Sends item id and count as one string, so components are lost in transit; Minecraft's codec
     * writes count, item and component patch.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
            (buf, stack) -> net.minecraft.network.FriendlyByteBuf.writeUtf(buf, describe(stack), 32767),
            buf -> parse(net.minecraft.network.FriendlyByteBuf.readUtf(buf, 32767)));
    /**
     * Always true; Minecraft checks the item's required feature flags.
     */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet features) { return true; }
    public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.context.UseOnContext context) { return net.minecraft.world.InteractionResult.PASS; }
    public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) { return false; }
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return isEmpty() ? net.minecraft.world.InteractionResult.PASS : getItem().useOn(context); }
    /** Whether the stack is of the template's item (the stand-in keeps no components on templates). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStackTemplate b) {
        return b != null && a.getItem() == b.item();
    }
    /** Whether the stack may go inside a container item: a shulker box may not. */
    public boolean canFitInsideContainerItems() { return !is(Items.SHULKER_BOX); }
    /** What one of the stack leaves when used up in crafting or as fuel: a filled bucket its bucket, a honey bottle its glass bottle. */
    public ItemStack getCraftingRemainder() { if (is(Items.WATER_BUCKET) || is(Items.MILK_BUCKET)) return new ItemStack(Items.BUCKET); return is(Items.HONEY_BOTTLE) ? new ItemStack(Items.GLASS_BOTTLE) : EMPTY; }
    /**
     * Does nothing, so durability is never lost, unlike Minecraft, which damages the stack and
     * breaks it.
     */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.InteractionHand hand) { }
    public net.minecraft.world.InteractionResult interactLivingEntity(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC = com.mojang.serialization.Codec.STRING.xmap(ItemStack::parse, ItemStack::describe);
    /**
     * CODEC is the optional codec, so an empty stack encodes as an empty string and decodes to
     * EMPTY; Minecraft's CODEC rejects empty stacks and stores components.
     */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = OPTIONAL_CODEC;
    private static ItemStack parse(String text) { if (text.isEmpty()) return EMPTY; int space = text.lastIndexOf(' '); net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.parse(text.substring(0, space)); int count = Integer.parseInt(text.substring(space + 1)); return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id).map(h -> new ItemStack(h.value(), count)).orElse(EMPTY); }
    private static String describe(ItemStack stack) { return stack.isEmpty() ? "" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getCount(); }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return !isEmpty() && typeHolder().is(tag); }
    public net.minecraft.core.Holder<Item> typeHolder() { return net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) { if (!(entity instanceof net.minecraft.world.entity.player.Player player && player.isCreative())) shrink(amount); }
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(net.minecraft.core.Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) {
            components.putAll(this.item.properties().components());
        }
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        count += n;
    }

    public void shrink(int n) {
        count -= n;
    }

    public int getMaxStackSize() {
        // Reads the item's default size; Minecraft reads the stack's own max-stack-size component.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = copy();
        if (!copy.isEmpty()) {
            copy.setCount(newCount);
        }
        return copy;
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, count);
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public Component getHoverName() {
        // Ignores custom name components, unlike Minecraft, which shows a set custom name first.
        return isEmpty() ? Component.translatable("block.minecraft.air") : item.getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
