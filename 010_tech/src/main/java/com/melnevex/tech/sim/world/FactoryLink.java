package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Inventory;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/** One machine view's bridge to its node in the factory model: binding, unbinding, and carrying inventory changes
 * between the model and the view's item slots. */
public final class FactoryLink {

    private final FactoryView view;

    @Nullable FactoryWorld world;
    @Nullable Node node;
    @Nullable String dimension;
    /** Set when the chunk unloads, so the following removal only unbinds the view and keeps its node. */
    private boolean unloading;
    boolean worldRun;
    /** True from attach until the first pull; push does nothing meanwhile. */
    private boolean fresh;
    private @Nullable String[] basisKeys = new String[0];
    private int[] basisCounts = new int[0];
    private @Nullable ItemStack[] basisStacks = new ItemStack[0];
    /** How many times a slot changed, counted by pull and push. */
    private int changes;

    public FactoryLink(FactoryView view) {
        this.view = view;
    }

    public boolean bound() {
        return node != null && node.site() != null;
    }

    /** The bound node, seen through its site as the given type. */
    public <T extends Node> T node(Class<T> type) {
        Node n = Objects.requireNonNull(node, "not bound");
        return Objects.requireNonNull(n.site(), "node left its site").view(n, type);
    }

    public @Nullable Site site() {
        return node == null ? null : node.site();
    }

    /** The factory world's clock, or 0 when unbound. */
    public long now() {
        return world == null ? 0L : world.now();
    }

    public ItemKeys keys() {
        return Objects.requireNonNull(world, "not bound").keys();
    }

    /** Applies an action to the node's site at once; does nothing when unbound. */
    public void act(Action action) {
        Site site = site();
        if (site != null) site.actNow(action);
    }

    /** Binds the view to the factory world of its server level. */
    public void load() {
        if (view.blockEntity().getLevel() instanceof ServerLevel level) {
            FactoryWorld factories = FactoryWorld.of(level.getServer());
            if (factories != null) factories.bind(level, view);
        }
    }

    /** Marks the coming removal as a chunk unload. */
    public void chunkUnloaded() {
        unloading = true;
    }

    /** The block entity was removed: after a chunk unload the view is only unbound, otherwise its node is taken out
     * of the model. */
    public void removed() {
        @Nullable FactoryWorld factories = this.world;
        // The flag is read and cleared first so it applies to exactly one removal, even when the
        // link is unbound.
        boolean unload = unloading;
        unloading = false;
        if (factories == null) return;
        if (unload) factories.unbind(view);
        else factories.remove(view);
    }

    /** Resets the unload and world-run flags. */
    public void cleared() {
        unloading = false;
        worldRun = false;
    }

    /** Binds to a node and resets the slot basis, so the next pull reads every slot. */
    void attach(FactoryWorld factories, String dim, Node bound, int slots) {
        world = factories;
        dimension = dim;
        node = bound;
        basisKeys = new String[slots];
        basisCounts = new int[slots];
        basisStacks = new ItemStack[slots];
        // UNSEEN differs from every key including null, so the first pull writes every slot, empty
        // ones too.
        Arrays.fill(basisKeys, UNSEEN);
        fresh = true;
    }

    /** Datapacks reloaded: the node is rebuilt from the view. */
    public void reloaded() {
        if (world != null && bound()) world.reseed(view);
    }

    /** Drop the node and the world. */
    void detach() {
        node = null;
        world = null;
        dimension = null;
    }

    /** A machine's item slots as the link reads and writes them. */
    public interface Mirror {
        int size();
        ItemStack get(int slot);
        void set(int slot, ItemStack stack);
    }

    /** A mirror over a fixed item list. */
    public static Mirror of(NonNullList<ItemStack> items) {
        return new Mirror() {
            @Override public int size() { return items.size(); }
            @Override public ItemStack get(int slot) { return items.get(slot); }
            @Override public void set(int slot, ItemStack stack) { items.set(slot, stack); }
        };
    }

    /** True while the link itself writes to the mirror; push stands aside meanwhile. */
    private boolean pulling;

    /** Marks a slot that has not been read yet. */
    private static final String UNSEEN = "#unseen#";

    public boolean fresh() {
        return fresh;
    }

    /** Whether the link is writing to the mirror right now. */
    public boolean pulling() {
        return pulling;
    }

    /** Slot changes seen so far. */
    public int changes() {
        return changes;
    }

    /** Copies the model's inventory into the mirror; returns whether any slot changed. */
    public boolean pull(Inventory inv, Mirror mirror) {
        boolean changed = false;
        pulling = true;
        try {
            // The shortest of the three bounds the walk, so a model inventory and mirror of
            // different sizes never index past either or past the basis.
            int n = Math.min(inv.size(), Math.min(mirror.size(), basisKeys.length));
            for (int i = 0; i < n; i++) {
                String key = inv.item(i);
                int count = inv.count(i);
                String was = basisKeys[i];
                // Unchanged since the last read: the slot is left alone, so a stack the player is
                // holding keeps its identity.
                if (Objects.equals(key, was) && count == basisCounts[i]) continue;
                // A stack still showing the same item keeps its identity and only gets the new count.
                ItemStack shown = mirror.get(i);
                // Only mutated in place when the mirror still holds the very stack last written; a
                // stack replaced from outside gets a new one instead.
                if (key != null && shown == basisStacks[i] && !shown.isEmpty() && key.equals(was)) {
                    shown.setCount(count);
                } else {
                    shown = key == null ? ItemStack.EMPTY : keys().stack(key, count);
                }
                mirror.set(i, shown);
                basisKeys[i] = key;
                basisCounts[i] = count;
                basisStacks[i] = shown;
                changed = true;
            }
        } finally {
            pulling = false;
        }
        // Every slot in range has now been read.
        fresh = false;
        if (changed) changes++;
        return changed;
    }

    /** Turns differences between the mirror and the last basis into actions on the site. Where the model holds
     * something else afterwards, the excess drops at the block and the slot is reset to the model's contents. */
    public void push(Inventory inv, Mirror mirror) {
        // While pulling, mirror writes are the link's own; while fresh, the basis still holds
        // UNSEEN and every slot would look changed.
        if (pulling || fresh || !bound()) return;
        long key = Objects.requireNonNull(node).key();
        int n = Math.min(inv.size(), Math.min(mirror.size(), basisKeys.length));
        for (int i = 0; i < n; i++) {
            ItemStack stack = mirror.get(i);
            // Same object and same count as last written: nothing outside touched this slot.
            if (stack == basisStacks[i] && (stack.isEmpty() ? 0 : stack.getCount()) == basisCounts[i]) continue;
            String now = stack.isEmpty() ? null : keys().key(stack);
            int count = stack.isEmpty() ? 0 : stack.getCount();
            String was = basisKeys[i];
            int had = basisCounts[i];
            if (Objects.equals(now, was) && count == had) {
                // An equal but new stack object is adopted as the basis so the next push skips it.
                basisStacks[i] = stack;
                continue;
            }
            changes++;
            // Swapping items takes the whole old amount first; had then counts from zero, so the
            // Put below adds the full new count.
            if (was != null && !was.equals(now)) { // a different item where another was: take the old one away
                act(new Action.Take(key, i, had));
                had = 0;
            }
            if (now != null && count > had) {
                act(new Action.Put(key, i, now, count - had));
            } else if (now != null && count < had) {
                act(new Action.Take(key, i, had - count));
            }
            // The model may not have accepted everything: compare with what it holds now.
            String held = inv.item(i);
            int kept = inv.count(i);
            // Example: 64 put, model keeps 40, so 24 drop; if the model holds a different item,
            // the whole stack drops.
            if (!Objects.equals(held, now) || kept != count) {
                // Whatever the model did not keep drops at the block.
                ItemStack rest = Objects.equals(held, now)
                        ? stack.copyWithCount(count - kept) : stack.copy();
                BlockEntity be = view.blockEntity();
                if (!rest.isEmpty() && be.getLevel() != null) {
                    BlockPos pos = be.getBlockPos();
                    Containers.dropItemStack(be.getLevel(), pos.getX(), pos.getY(), pos.getZ(), rest);
                }
                // The reset is the link's own write and must not be seen as a player change by a
                // nested push.
                pulling = true;
                try { mirror.set(i, held == null ? ItemStack.EMPTY : keys().stack(held, kept)); }
                finally { pulling = false; }
                now = held;
                count = kept;
            }
            basisKeys[i] = now;
            basisCounts[i] = count;
            // Read back from the mirror, since set may store a different object than the one
            // passed.
            basisStacks[i] = mirror.get(i);
        }
    }
}
