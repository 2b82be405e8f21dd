/*
 * Holds the workshop's 5×3 input grid plus one result slot and keeps the result in step with a
 * server-side recipe lookup. Every change to an input slot re-runs refreshResult, which caches the
 * matching recipe and writes its output into the result slot. When the result is taken, the menu
 * calls craft(), which checks the cached recipe again and consumes one item from each filled
 * input. Only the inputs are saved; the result is rebuilt on the next refresh, such as when a menu
 * opens.
 */
package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MachineWorkshopBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int WIDTH = 5;
    public static final int HEIGHT = 3;
    /**
     * Slots 0 to 14 are the grid in row-major order; slot 15 is the result; 16 slots in total.
     */
    public static final int INPUT_SLOTS = WIDTH * HEIGHT;
    public static final int RESULT_SLOT = INPUT_SLOTS;
    public static final int SIZE = INPUT_SLOTS + 1;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Recipe that produced the current result slot, or null when nothing matches or the code is
     * running on the client.
     */
    private RecipeHolder<MachineWorkshopRecipe> currentRecipe;
    /**
     * Ensures contents are dropped at most once, even if removal side effects run repeatedly.
     */
    private boolean dropping;

    public MachineWorkshopBlockEntity(BlockPos pos, BlockState state) {
        super(MelneVexTech.WORKSHOP_ENTITY.get(), pos, state);
    }

    private CraftingInput input() {
        // Only the first 15 slots form the grid; the result slot is never part of the recipe
        // input.
        return CraftingInput.of(WIDTH, HEIGHT, items.subList(0, INPUT_SLOTS));
    }

    public void refreshResult() {
        // Recipe lookup happens only on the server; the client learns the result through menu slot
        // sync.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        currentRecipe = server.recipeAccess()
                .getRecipeFor(MelneVexTech.WORKSHOP_RECIPE_TYPE.get(), input(), server)
                .orElse(null);
        // The result slot is written directly into the list rather than through setItem, so the
        // refresh does not run again.
        items.set(RESULT_SLOT, currentRecipe == null ? ItemStack.EMPTY : currentRecipe.value().assemble(input()));
    }

    public boolean mayTakeResult(Player player) {
        // The player is not consulted; any non-empty result may be taken.
        return !items.get(RESULT_SLOT).isEmpty();
    }

    // Called after the result has been taken from its slot, so the slot may already be empty here.
    public boolean craft(Player player) {
        // The recipe is checked again against the current grid, so a result left over from older
        // inputs cannot consume items.
        if (!(level instanceof ServerLevel) || currentRecipe == null || !currentRecipe.value().matches(input(), level)) {
            refreshResult();
            return false;
        }

        // Consumes one item from every non-empty grid cell; because the recipe matched, these are
        // exactly the cells its ingredients occupy.
        for (int slot = 0; slot < INPUT_SLOTS; slot++) {
            if (!items.get(slot).isEmpty()) {
                items.get(slot).shrink(1);
            }
        }
        // The cache is dropped before refreshing, so the next result comes only from what remains.
        // Example: three of each ingredient allow two further crafts, after which the slot is
        // empty.
        currentRecipe = null;
        refreshResult();
        setChanged();
        return true;
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        // Removing from the result slot does not refresh; crafting from it is handled by craft().
        if (!removed.isEmpty() && slot < INPUT_SLOTS) {
            setChanged();
            refreshResult();
        }
        return removed;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Writes to the result slot come from the menu and are stored as is, without a recipe
        // lookup.
        if (slot == RESULT_SLOT) {
            items.set(slot, stack);
            return;
        }
        items.set(slot, stack);
        // The stack is trimmed to this container's stack limit before the result is recomputed.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
        refreshResult();
    }

    /**
     * Item transfers that honor these checks can only reach the grid, never the result slot.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot < INPUT_SLOTS; }
    @Override public boolean canTakeItem(Container target, int slot, ItemStack stack) { return slot < INPUT_SLOTS; }
    /**
     * Every slot becomes empty while the list keeps its 16 entries, which loadAdditional relies
     * on.
     */
    @Override public void clearContent() { items.clear(); currentRecipe = null; setChanged(); }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }

    @Override public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.machine_workshop");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Refreshes before opening, because after a load the result slot is still empty.
        refreshResult();
        return new MachineWorkshopMenu(id, inventory, this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            // The result is only a preview of a craft not yet made, so it is cleared before the
            // contents drop.
            items.set(RESULT_SLOT, ItemStack.EMPTY);
            Containers.dropContents(level, pos, this);
            // Clearing after the drop keeps the same items from being dropped again.
            clearContent();
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the inputs are stored; the result is recomputed from them.
        NonNullList<ItemStack> savedInputs = NonNullList.withSize(INPUT_SLOTS, ItemStack.EMPTY);
        for (int slot = 0; slot < INPUT_SLOTS; slot++) {
            savedInputs.set(slot, items.get(slot));
        }
        ContainerHelper.saveAllItems(output, savedInputs);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // A saved result slot would be ignored anyway; it stays empty until refreshResult runs.
        items.set(RESULT_SLOT, ItemStack.EMPTY);
    }
}
