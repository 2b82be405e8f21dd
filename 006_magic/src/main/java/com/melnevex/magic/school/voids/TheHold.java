package com.melnevex.magic.school.voids;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.MagicAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Nine extra slots of storage kept on the player, opened by
 * {@link VoidGlyphs#HOLD Hold}.
 *
 * <p><strong>It weighs something.</strong> Each slot that holds anything
 * lowers the maximum tuft by {@value #RESERVE_PER_SLOT}.</p>
 *
 * <p>On death the contents drop with the player's other items, unless
 * keepInventory is on, in which case they carry over.</p>
 */
public final class TheHold {

    /** One chest row. */
    public static final int SLOTS = 9;

    /** Maximum tuft taken per slot that holds anything. */
    public static final double RESERVE_PER_SLOT = 3.0;

    /** The modifier's own address, so a reweigh replaces rather than stacks. */
    public static final Identifier RESERVE = Identifier.fromNamespaceAndPath(
            "melnevex_magic", "hold_reserve");

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES,
                                    "melnevex_magic");

    /** The stored stacks. */
    public static final Supplier<AttachmentType<List<ItemStack>>> ATTACHMENT =
            ATTACHMENTS.register("hold", () -> AttachmentType
                    .builder(() -> List.<ItemStack>of())
                    .serialize(ItemStack.OPTIONAL_CODEC.listOf()
                            .fieldOf("items"))
                    .build());

    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        // Both listeners go on the game bus. The attachment register goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(TheHold::spill);
        NeoForge.EVENT_BUS.addListener(TheHold::keep);
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() { return VoidContent.HOLD.getId(); }
            @Override public void collect(ServerPlayer player, Sink out) {
                int filled = reserve(player);
                // An empty hold shows no condition.
                if (filled <= 0) return;
                // A duration of -1 marks the condition as having no timed end. It lasts while the
                // hold is filled.
                Condition c = out.put(VoidContent.HOLD.getId(), 1, -1f,
                        Component.translatable("condition.melnevex_magic.hold"
                        + ".until"),
                        Origin.spell(VoidGlyphs.HOLD.getId(),
                                Component.translatable(VoidGlyphs.HOLD.get()
                                        .langKey()), player, player));
                // Shows the filled count and the tuft it costs.
                out.put(c.withMagnitude(Component.translatable(
                        "condition.melnevex_magic.hold.magnitude", filled,
                        SLOTS, Math.round(filled * RESERVE_PER_SLOT))));
            }
        });
    }

    /** Copies of the nine slots, padded or truncated to shape. */
    public static NonNullList<ItemStack> items(Player player) {
        NonNullList<ItemStack> out = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        List<ItemStack> saved = player.getExistingData(ATTACHMENT)
                .orElse(List.of());
        // Saved lists longer than SLOTS are cut short, and shorter ones leave EMPTY in the slots
        // after them.
        for (int i = 0; i < Math.min(SLOTS, saved.size()); i++)
            out.set(i, saved.get(i).copy());
        return out;
    }

    /** Writes the list back, filling or trimming to the slot count, and
     *  drops the attachment when every slot is empty. */
    public static void set(ServerPlayer player, List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++)
            copy.add(i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        // An all-empty hold removes the attachment, so getExistingData reads empty and filled() is
        // 0.
        if (copy.stream().allMatch(ItemStack::isEmpty))
            player.removeData(ATTACHMENT);
        else player.setData(ATTACHMENT, copy);
        // Reweighing on every write keeps the tuft penalty in step with the contents.
        reserve(player);
    }

    /** How many slots hold anything — the figure the weight is read from. */
    public static int filled(Player player) {
        return (int) player.getExistingData(ATTACHMENT).orElse(List.of())
                .stream().filter(s -> !s.isEmpty()).count();
    }

    /** Matches the transient max-tuft modifier to the filled slot count,
     *  removing it when the hold is empty. Returns the filled count. */
    public static int reserve(ServerPlayer player) {
        int filled = filled(player);
        var max = player.getAttribute(MagicAttributes.MAX_TUFT);
        if (max == null) return filled;
        // Three filled slots give -9 max tuft.
        double amount = -RESERVE_PER_SLOT * filled;
        AttributeModifier now = max.getModifier(RESERVE);
        // A filled count of zero removes the modifier instead of adding one worth zero.
        if (filled == 0) {
            if (now != null) max.removeModifier(RESERVE);
        } else if (now == null || now.amount() != amount) {
            max.addOrUpdateTransientModifier(new AttributeModifier(RESERVE,
                    amount, AttributeModifier.Operation.ADD_VALUE));
        }
        return filled;
    }

    /** Keeps bundles, containers and anything that cannot go inside a
     *  container out of the hold. */
    public static boolean allowed(ItemStack stack) {
        // Empty stacks are allowed so a slot can always be cleared.
        return stack.isEmpty() || (stack.canFitInsideContainerItems()
                && !stack.has(DataComponents.BUNDLE_CONTENTS)
                && !stack.has(DataComponents.CONTAINER));
    }

    /** Opens the hold for its owner. */
    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
                new Menu(id, inventory, new Store(player)),
                Component.translatable("container.melnevex_magic.hold")));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 0.5f, 0.6f);
    }

    /** A container over the attachment that writes itself back on every
     *  change. */
    static final class Store extends SimpleContainer {
        private final ServerPlayer owner;

        Store(ServerPlayer owner) {
            super(SLOTS);
            this.owner = owner;
            NonNullList<ItemStack> saved = TheHold.items(owner);
            // Fills the backing list directly, so setChanged is not called while the store is
            // built.
            for (int i = 0; i < SLOTS; i++) getItems().set(i, saved.get(i));
        }

        @Override public void setChanged() {
            super.setChanged();
            // Every change writes the whole container back and reweighs the reserve.
            TheHold.set(owner, getItems());
        }

        @Override public boolean canPlaceItem(int slot, ItemStack stack) {
            return TheHold.allowed(stack);
        }

        @Override public boolean stillValid(Player player) {
            // Only the owner, and only while alive, so the menu closes on death.
            return player == owner && owner.isAlive();
        }
    }

    /** The vanilla one-row chest menu, with its store slots replaced by ones
     *  that only accept what the hold allows. */
    static final class Menu extends ChestMenu {
        Menu(int id, Inventory inventory, Store store) {
            super(MenuType.GENERIC_9x1, id, inventory, store, 1);
            for (int i = 0; i < SLOTS; i++) {
                Slot old = slots.get(i);
                // The original slot's position is kept, so the vanilla layout is unchanged.
                Slot filtered = new Slot(store, i, old.x, old.y) {
                    @Override public boolean mayPlace(ItemStack stack) {
                        return TheHold.allowed(stack);
                    }
                };
                // The menu index is copied, since a new Slot does not carry the replaced one's
                // index.
                filtered.index = old.index;
                slots.set(i, filtered);
            }
        }
    }

    // ---- death ----------------------------------------------------------

    /** Drops the hold's contents with the player's and clears it, unless
     *  keepInventory is on. */
    private static void spill(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.level();
        // With keepInventory on the hold is left in place for keep() to copy across.
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) return;
        for (ItemStack stack : items(player)) {
            if (stack.isEmpty()) continue;
            var drop = new ItemEntity(level, player.getX(),
                    player.getY() + 0.5, player.getZ(), stack);
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
        }
        // Cleared after spilling, so a later clone has nothing to carry over.
        player.removeData(ATTACHMENT);
    }

    /** On a keepInventory death the hold carries over to the new player. */
    private static void keep(PlayerEvent.Clone event) {
        // Only deaths count. Returning from the End also clones, and that case is ignored here.
        if (!event.isWasDeath()
                || !(event.getEntity() instanceof ServerPlayer now)) return;
        if (!now.level().getGameRules().get(GameRules.KEEP_INVENTORY)) return;
        List<ItemStack> held = event.getOriginal().getExistingData(ATTACHMENT)
                .orElse(List.of());
        // The list is copied into the new player, but the reserve is not reweighed here.
        if (!held.isEmpty()) now.setData(ATTACHMENT, List.copyOf(held));
    }

    private TheHold() {}
}
