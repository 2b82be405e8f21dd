package com.melnevex.tech.machine.base;

import com.melnevex.core.machine.PortMode;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The item half of a machine: a {@link ItemStacksResourceHandler} whose slot
 * count, roles, and filters are declared rather than hand-written.
 *
 * <p>Roles decide what pipes may do: input and fuel slots accept from pipes,
 * output slots give to pipes, buffer slots do both, and upgrade slots do
 * neither.
 *
 * <p>{@link #sided} enforces the roles for one port mode, and {@link #produce}
 * lets the machine place its own output past the slot filter.
 */
public class MachineSlots extends ItemStacksResourceHandler {

    public enum Role {
        INPUT(true, false),
        FUEL(true, false),
        OUTPUT(false, true),
        UPGRADE(false, false),
        BUFFER(true, true);

        public final boolean acceptsFromPipes;
        public final boolean givesToPipes;

        Role(boolean acceptsFromPipes, boolean givesToPipes) {
            this.acceptsFromPipes = acceptsFromPipes;
            this.givesToPipes = givesToPipes;
        }
    }

    private final Role[] roles;
    private final Predicate<ItemStack>[] filters;
    private final Runnable onChange;

    /**
     * @param onChange what a content change means for the caller: mark the
     *                 level dirty, sync the screen, rescan a recipe
     */
    @SuppressWarnings("unchecked")
    public MachineSlots(Runnable onChange, Role... roles) {
        super(roles.length);
        this.roles = roles.clone();
        this.filters = new Predicate[roles.length];
        this.onChange = onChange;
        // the safe defaults: outputs take nothing from outside, the rest
        // accept anything; each machine adds the rules that are its own
        for (int i = 0; i < roles.length; i++) {
            // OUTPUT slots reject every stack by default, so only produce or setStack can fill
            // them.
            filters[i] = roles[i] == Role.OUTPUT ? s -> false : s -> true;
        }
    }

    /** Declare which stacks a slot accepts — from everything, not only pipes. */
    public MachineSlots filter(int index, Predicate<ItemStack> accepts) {
        // The filter also gates isValid and so every insert, not just pipe inserts; produce is the
        // only bypass.
        filters[index] = accepts;
        return this;
    }

    public Role role(int index) {
        return roles[index];
    }

    public ItemStack stack(int index) {
        // Returns the live stack held by the handler, so changes to it bypass onContentsChanged.
        return stacks.get(index);
    }

    /** Overwrite a slot wholesale (recipe output, saved state). */
    public void setStack(int index, ItemStack stack) {
        set(index, ItemResource.of(stack), stack.getCount());
    }

    public boolean accepts(int index, ItemStack stack) {
        return filters[index].test(stack);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        // An empty resource always passes, so filters never have to handle empty stacks.
        return resource.isEmpty() || filters[index].test(resource.toStack());
    }

    @Override
    protected void onContentsChanged(int index, ItemStack previousContents) {
        // Called for every content change, including produce and setStack, so onChange must be
        // cheap enough to run often.
        onChange.run();
    }

    /**
     * Production inserts, the machine placing its own output: the slot filter
     * is skipped, so an output slot may hold what no pipe could put there.
     */
    public int produce(int index, ItemStack stack, TransactionContext transaction) {
        // Empty stacks insert nothing and never touch the filter.
        if (stack.isEmpty()) return 0;
        Predicate<ItemStack> gate = filters[index];
        // The filter is swapped out only for this insert and restored in finally, so it comes back
        // even if insert throws.
        filters[index] = s -> true;
        try {
            return insert(index, ItemResource.of(stack), stack.getCount(), transaction);
        } finally {
            filters[index] = gate;
        }
    }

    /**
     * The pipe-facing view for one {@link PortMode}: insertion only where the
     * mode allows input and the slot role accepts from pipes, extraction only
     * where the mode allows output and the slot role gives to pipes.
     */
    public ResourceHandler<ItemResource> sided(PortMode mode) {
        return new Sided(this, mode);
    }

    private record Sided(MachineSlots slots, PortMode mode) implements ResourceHandler<ItemResource> {
        @Override
        public int size() {
            return slots.size();
        }

        @Override
        public ItemResource getResource(int index) {
            return slots.getResource(index);
        }

        @Override
        public long getAmountAsLong(int index) {
            return slots.getAmountAsLong(index);
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            return slots.getCapacityAsLong(index, resource);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // All three must hold: the port mode, the slot role, and the slot's own filter.
            return mode.allowsInput && slots.roles[index].acceptsFromPipes && slots.isValid(index, resource);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Refused before reaching the handler, so a blocked side never opens the transaction.
            if (!mode.allowsInput || !slots.roles[index].acceptsFromPipes) return 0;
            return slots.insert(index, resource, amount, transaction);
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Extraction ignores the filter; only mode and role decide what pipes may pull out.
            if (!mode.allowsOutput || !slots.roles[index].givesToPipes) return 0;
            return slots.extract(index, resource, amount, transaction);
        }
    }
}
