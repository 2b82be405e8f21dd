package com.melnevex.magic.desk;

import com.melnevex.magic.MagicContent;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.spell.Spell;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Rune Desk menu. Slot 0 takes the item to inscribe; slot 1 takes the Tuft Shard an
 * inscription costs. {@link #inscribe} checks everything on the server side.
 */
public final class RuneDeskMenu extends AbstractContainerMenu {

    /**
     * Slot top-left corners in screen pixels; the slots themselves are placed one pixel inside.
     */
    public static final int ITEM_X = 250, ITEM_Y = 157;
    public static final int SHARD_X = 250, SHARD_Y = 179;
    // The standard player inventory.
    public static final int INVENTORY_X = 84, INVENTORY_Y = 154;

    /**
     * Slot 0 holds the target item and slot 1 the shards; removed() hands them back when the menu
     * closes.
     */
    private final SimpleContainer desk = new SimpleContainer(2);
    private final ContainerLevelAccess access;

    // Client-side constructor — no level access.
    public RuneDeskMenu(int id, Inventory inv) {
        // NULL access makes removed() skip clearing and leaves stillValid to the server.
        this(id, inv, ContainerLevelAccess.NULL);
    }

    public RuneDeskMenu(int id, Inventory inv, ContainerLevelAccess access) {
        super(MagicContent.RUNE_DESK_MENU.get(), id);
        this.access = access;

        addSlot(new Slot(desk, 0, ITEM_X + 1, ITEM_Y + 1) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return writable(stack);
            }

            @Override
            public int getMaxStackSize() {
                // Capped at 16, matching the Spell Scroll's stack size.
                return 16;   // a stack of scrolls, no more
            }
        });
        addSlot(new Slot(desk, 1, SHARD_X + 1, SHARD_Y + 1) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(MagicContent.TUFT_SHARD.get());
            }
        });

        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
    }

    /** Wands, scrolls, paper, gear other than belts, and weapons take a spell. */
    public static boolean writable(ItemStack stack) {
        return stack.is(MagicContent.TUFT_WAND.get())
                || stack.is(MagicContent.SPELL_SCROLL.get())
                || stack.is(Items.PAPER)
                // Gear takes spells: anything worn.
                || gear(stack)
                || weapon(stack);
    }

    /** Worn things: whatever can be equipped. */
    public static boolean gear(ItemStack stack) {
        return stack.has(DataComponents.EQUIPPABLE);
    }

    /** How many of the item the player carries, across the whole inventory. */
    public static int carried(Player player, Item item) {
        int n = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    /** Swords, axes, bows, crossbows, tridents and the mace. */
    public static boolean weapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.is(Items.BOW)
                || stack.is(Items.CROSSBOW)
                || stack.is(Items.TRIDENT)
                || stack.is(Items.MACE);
    }

    /** The spell triggers the given item can carry. */
    public static Spell.Trigger[] triggers(ItemStack stack) {
        // Gear is checked before weapons, so an item counting as both only gets the gear triggers.
        if (gear(stack)) {
            return new Spell.Trigger[] {Spell.Trigger.ON_HURT, Spell.Trigger.PULSE};
        }
        if (weapon(stack)) {
            return new Spell.Trigger[] {Spell.Trigger.ON_HIT};
        }
        // Everything else, including wands, scrolls and paper, fires on CAST.
        return new Spell.Trigger[] {Spell.Trigger.CAST};
    }

    public ItemStack target() {
        return desk.getItem(0);
    }

    public ItemStack shards() {
        return desk.getItem(1);
    }

    /**
     * Writes {@code spell} onto the item in slot 0, consuming one shard, or tells the player
     * why it can't.
     */
    public void inscribe(ServerPlayer player, Spell spell) {
        ItemStack target = desk.getItem(0);
        // Spell's own problem is the default; the checks below each replace it, and only the first
        // failing one counts.
        Spell.Problem wrong = spell.problem();
        String problem = wrong == null ? null : wrong.key();
        if (target.isEmpty()) {
            problem = "spell.melnevex_magic.problem.no_item";
        } else if (!Arrays.asList(triggers(target)).contains(spell.trigger())) {
            // The item can't fire this spell's trigger.
            problem = "spell.melnevex_magic.problem.trigger";
        } else if (Grimoire.arcana(player) < spell.arcanaNeeded()) {
            problem = "spell.melnevex_magic.problem.arcana";
        } else if (!desk.getItem(1).is(MagicContent.TUFT_SHARD.get())) {
            problem = "spell.melnevex_magic.problem.shard";
        }
        // Every glyph must be one the grimoire lets this player write.
        if (problem == null) {
            for (var glyph : spell.glyphs()) {
                Component why = com.melnevex.magic.progress.Access.whyNotWrite(player, glyph);
                if (why != null) {
                    player.sendOverlayMessage(why);
                    return;
                }
            }
        }
        if (problem != null) {
            // The arcana requirement is always passed as an argument, whichever message is shown;
            // the spell's own problem keeps its own arguments.
            player.sendOverlayMessage(wrong != null && problem.equals(wrong.key()) ? wrong.text()
                    : Component.translatable(problem, spell.arcanaNeeded()));
            return;
        }

        // The shard is spent only after every check has passed.
        desk.getItem(1).shrink(1);
        ItemStack inscribed = target;
        // Example: 5 scrolls in slot 0 leave 4 there and give the player 1 inscribed scroll; a
        // single paper turns into the inscribed scroll in place.
        if (target.is(Items.PAPER) || target.getCount() > 1) {
            // Paper becomes a scroll; a bigger stack splits off exactly one.
            ItemStack one = target.is(Items.PAPER)
                    ? new ItemStack(MagicContent.SPELL_SCROLL.get()) : target.copyWithCount(1);
            one.set(MagicContent.SPELL.get(), spell);
            // A copy, since Inventory.add empties the stack it takes.
            inscribed = one.copy();
            target.shrink(1);
            // If the stack ran out, the new item takes the emptied slot; otherwise it goes to the
            // inventory, or is dropped when full.
            if (target.isEmpty()) {
                desk.setItem(0, one);
            } else if (!player.getInventory().add(one)) {
                player.spawnAtLocation(player.level(), one);
            }
        } else {
            // A single non-paper item is inscribed in place, replacing any spell it already had.
            target.set(MagicContent.SPELL.get(), spell);
        }
        desk.setChanged();
        broadcastChanges();
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.inscribed", inscribed.getHoverName()));
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Returns desk contents to the player on close, on the server only; client menus have NULL
        // access, so they skip this.
        access.execute((level, pos) -> clearContainer(p, desk));
    }

    @Override
    public boolean stillValid(Player p) {
        return stillValid(access, p, MagicContent.RUNE_DESK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Out-of-range indices give null rather than throwing.
        Slot slot = slotAt(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Indices 0-1 are the desk slots and 2-37 the 36 player-inventory slots added by
        // addStandardInventorySlots.
        if (index < 2) {
            if (!moveItemStackTo(stack, 2, 38, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(MagicContent.TUFT_SHARD.get())) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (writable(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Items neither slot accepts are not moved.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    private Slot slotAt(int index) {
        return (index < 0 || index >= slots.size()) ? null : slots.get(index);
    }
}
