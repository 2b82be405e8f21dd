/*
 * Runs one ore-processing machine as a block entity. Each server tick it looks up the recipe for
 * the input slot, settles a status, and draws power only when that status is WORKING. It then
 * turns the banked millijoules into finished operations, at most four per tick. Each operation
 * moves items through MachineSlots in one transaction and advances a per-recipe counter that
 * decides when a byproduct lands. The same state feeds the MachineData values for the menu, the
 * Device operations for computer networks, and the sided item and power handlers. Progress, its
 * recipe key, the counters, the enable flag and the device id are saved and loaded with the block.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** Block entity for the ore-processing machines. */
public final class OreMachineBlockEntity extends BlockEntity
        implements MenuProvider, Device, TieredMachine {

    /**
     * When its tick reports an active rebuild, serverTick skips work entirely for that tick.
     */
    private final Rebuild rebuild = new Rebuild();

    /**
     * Slot indices. Their order matches the roles given to MachineSlots in the constructor: input,
     * then two output slots.
     */
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int BYPRODUCT = 2;
    public static final int SLOTS = 3;

    /**
     * Caps finished operations per tick; with the cap reached, leftover progress carries over to
     * the next tick.
     */
    private static final int MAX_PER_TICK = 4;

    /** The machine whose recipes and knobs apply. */
    private final OreMachine machine;
    /**
     * Looked up from the machine and the block's tier; supplies power rate, energy per item and
     * capacity.
     */
    private final OreMachineTier tier;

    private final MachinePower power;
    private final MachineSlots slots;
    private final MachinePorts ports;

    /**
     * Millijoules paid into the current operation, compared against need(); saved as progress_mj.
     */
    private long progress;
    private @Nullable String progressRecipe; // whose progress this is — drops when the input becomes a different recipe
    /** Input items counted per recipe since it last delivered its byproduct. */
    private final Map<String, Integer> byproductCounts = new HashMap<>();
    private long processed;
    private boolean enabled = true; // off pauses before any power bill is paid
    /**
     * Last status computed by work; the menu receives its ordinal, so reordering Status changes
     * the numbers it reads.
     */
    private Status status = Status.IDLE;
    /**
     * A fresh id for a new block, replaced by the saved one in loadAdditional.
     */
    private String deviceId = DeviceIds.fresh();

    // Recipe cache, keyed by the input item.
    private @Nullable Item cachedItem;
    /**
     * Paired with cachedItem; a null here with a set cachedItem means that item has no recipe, and
     * that answer is cached too.
     */
    private @Nullable RecipeHolder<OreRecipe> cachedRecipe;

    /** Why the machine is or isn’t running. */
    public enum Status { WORKING, NO_POWER, IDLE, NEEDS_MORE, NO_RECIPE, OUTPUT_FULL, PAUSED, REBUILDING }

    /**
     * The order of the add, clamped and flag calls fixes each value's index in the data the menu
     * reads.
     */
    public final MachineData data;

    public OreMachineBlockEntity(BlockPos pos, BlockState blockState) {
        super(OreContent.MACHINE_ENTITY.get(), pos, blockState);
        // Any other block falls back to the hammer mill at its first tier, so the fields below are
        // never null.
        var block = blockState.getBlock() instanceof OreMachineBlock mine ? mine : null;
        this.machine = block == null ? OreMachine.HAMMER_MILL : block.machine();
        this.tier = OreMachineTier.of(machine, block == null ? machine.first() : block.tier());
        this.power = new MachinePower(tier.capacityMillijoules(), 250);
        this.slots = new MachineSlots(this::setChanged,
                MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT, MachineSlots.Role.OUTPUT);
        // Insertion into the input slot goes through canProcess, so on the server only items with
        // a recipe get in.
        slots.filter(INPUT, this::canProcess);
        // Closed on the first two faces, open both ways on the rest.
        this.ports = new MachinePorts(this::portsChanged,
                PortMode.OFF, PortMode.OFF,
                PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);
        this.data = new MachineData()
                .add(() -> (int) Math.round(progressFraction() * 1000))
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100)
                .clamped(() -> power.storedMillijoules() / 1000)
                .clamped(() -> power.capacityMillijoules() / 1000)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                // Byproduct panel: batch size, byproduct interval and the current count;
                // zeros where there is no recipe or no byproduct.
                .add(() -> current() == null ? 0 : current().value().count())
                .add(() -> current() != null && current().value().hasByproduct()
                        ? current().value().byproductEvery() : 0)
                .add(() -> current() == null ? 0
                        : byproductCounts.getOrDefault(key(current()), 0))
                .clamped(this::ticksLeft);
    }

    public OreMachine machine() {
        return machine;
    }

    public OreMachineTier tier() {
        return tier;
    }

    public MachineSlots slots() {
        return slots;
    }

    public MachinePower power() {
        return power;
    }

    public MachinePorts ports() {
        return ports;
    }

    public Status status() {
        return status;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Operations finished so far. */
    public long processed() {
        return processed;
    }

    /** Looks up the recipe for an input stack. */
    @FunctionalInterface
    public interface Recipes {
        @Nullable RecipeHolder<OreRecipe> find(ItemStack input);
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    /** A rebuild takes the machine offline for its span: no draw, no lit face. */
    public void serverTick(ServerLevel level, BlockState state) {
        // Whether the block shows its lit state this tick; it follows the WORKING status returned
        // by work.
        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            // Running with zero keeps the power buffer ticking while nothing is drawn.
            power.run(0);
            status = Status.REBUILDING;
            lit = false;
        } else {
            lit = work(input -> recipeFor(level, input));
        }
        // The block state is written only when the lit flag flips, not every tick. Flag 3 updates
        // neighbours and sends the change to clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /**
     * One server tick of work: draws power, advances progress and finishes up to
     * {@link #MAX_PER_TICK} operations. Returns whether the machine is working.
     */
    public boolean work(Recipes recipes) {
        var input = slots.stack(INPUT);
        // The lookup is a parameter: serverTick passes the cached recipeFor, and other callers can
        // supply their own.
        var recipe = input.isEmpty() ? null : recipes.find(input);

        // Progress follows the inputs: a different recipe (or an emptied slot) starts the
        // operation over.
        var id = recipe == null ? null : key(recipe);
        // Progress belongs to a recipe id, not an item. Swapping the input for an item of the same
        // recipe keeps it; a different recipe, or an empty slot, resets it to zero.
        if (!Objects.equals(id, progressRecipe)) {
            progress = 0;
            progressRecipe = id;
        }

        // The checks run in order and the first failure wins. For example, a disabled machine with
        // a full output slot reports OUTPUT_FULL, not PAUSED.
        Status status;
        if (input.isEmpty()) {
            status = Status.IDLE;
        } else if (recipe == null) {
            status = Status.NO_RECIPE;
        } else if (input.getCount() < recipe.value().count()) {
            status = Status.NEEDS_MORE;
        } else if (!fits(recipe)) {
            status = Status.OUTPUT_FULL;
        } else if (!enabled) {
            status = Status.PAUSED;
        } else {
            status = Status.WORKING;
        }

        // Power is drawn only while working.
        boolean working = status == Status.WORKING;
        // A non-working machine asks for zero. An unpaid bill turns WORKING into NO_POWER and adds
        // no progress.
        var paid = power.run(working ? tier.milliwatts() : 0);
        if (working && !paid) {
            status = Status.NO_POWER;
        }

        if (working && paid) {
            // With 500 mJ per tick and a need of 2000, an operation finishes on the fourth paid
            // tick.
            progress += tier.millijoulesPerTick();
            long need = need(recipe.value());
            // Each pass finishes one operation and spends one need. A failed finish keeps progress
            // banked so the operation waits intact.
            for (int i = 0; i < MAX_PER_TICK && progress >= need; i++) {
                if (!finish(recipe)) {
                    break;
                }
                // Subtracting rather than zeroing keeps any surplus: progress 2300 against a need
                // of 2000 leaves 300 for the next operation.
                progress -= need;
                // Don't bank energy the next operation can't use.
                var left = slots.stack(INPUT);
                // These are the same conditions the status checks and finish apply, tested against
                // what is left after this operation.
                if (left.getCount() < recipe.value().count()
                        || !recipe.value().ingredient().test(left)
                        || !fits(recipe)) {
                    progress = 0;
                    break;
                }
            }
        }

        // The local status shadows the field, so the field changes once, at the end of the tick.
        this.status = status;
        return status == Status.WORKING;
    }

    public long need(OreRecipe recipe) {
        // Energy scales with the batch size: 1000 mJ per item and a recipe count of 3 need 3000
        // mJ.
        return tier.millijoulesPerItem() * recipe.count();
    }

    /** Runs one whole operation in a single transaction: all of it or nothing. */
    private boolean finish(RecipeHolder<OreRecipe> holder) {
        var recipe = holder.value();
        var input = slots.stack(INPUT);
        // The recipe must still want what is actually in the slot.
        if (input.getCount() < recipe.count() || !recipe.ingredient().test(input)) {
            return false;
        }
        // The counter advances by the input count and drops back when the byproduct lands.
        var key = key(holder);
        // Example: an interval of 5, a count of 2 and a stored count of 4 give 6. The byproduct
        // drops and 1 is stored afterwards.
        int counted = byproductCounts.getOrDefault(key, 0) + recipe.count();
        boolean carries = recipe.hasByproduct();
        boolean drops = carries && counted >= recipe.byproductEvery();

        // Every produce and extract below joins this transaction. Returning before commit abandons
        // it, so a short output, byproduct or extraction leaves the slots as they were.
        try (var tx = Transaction.openRoot()) {
            var result = recipe.result();
            if (slots.produce(OUTPUT, result, tx) != result.getCount()) {
                return false; // no room: the operation waits intact
            }
            if (drops) {
                var extra = recipe.byproduct();
                if (slots.produce(BYPRODUCT, extra, tx) != extra.getCount()) {
                    return false;
                }
            }
            // Extracts the exact item and components found in the slot; anything other than the
            // full recipe count aborts.
            if (slots.extract(INPUT, ItemResource.of(input), recipe.count(), tx) != recipe.count()) {
                return false;
            }
            tx.commit();
        }
        // The counter changes only after a commit, so a failed operation never advances it.
        if (carries) {
            byproductCounts.put(key, drops ? counted - recipe.byproductEvery() : counted);
        }
        processed++;
        setChanged();
        return true;
    }

    /** Room for one operation’s products, the byproduct included when it is due. */
    private boolean fits(RecipeHolder<OreRecipe> recipe) {
        // Repeats finish's byproduct test from the same counter, so work does not report WORKING
        // for an operation that finish would refuse for lack of room.
        var value = recipe.value();
        if (!fitsIn(OUTPUT, value.result())) {
            return false;
        }
        boolean drops = value.hasByproduct()
                && byproductCounts.getOrDefault(key(recipe), 0) + value.count() >= value.byproductEvery();
        return !drops || fitsIn(BYPRODUCT, value.byproduct());
    }

    private boolean fitsIn(int slot, ItemStack stack) {
        var there = slots.stack(slot);
        // An empty slot always counts as room.
        if (there.isEmpty()) {
            return true;
        }
        // Example: 60 of the same item with a stack limit of 64 takes a result of 4 but not one of
        // 5.
        return ItemStack.isSameItemSameComponents(there, stack)
                && there.getCount() + stack.getCount() <= there.getMaxStackSize();
    }

    private static String key(RecipeHolder<OreRecipe> recipe) {
        // The recipe id as text serves as the progressRecipe value, the counter key and the saved
        // form of both.
        return recipe.id().identifier().toString();
    }

    private @Nullable RecipeHolder<OreRecipe> recipeFor(ServerLevel level, ItemStack input) {
        // A lookup runs only when the input's item type changes, so a stack that stays the same
        // item costs one lookup. The cache ignores count and components.
        if (cachedItem != input.getItem()) {
            cachedItem = input.getItem();
            cachedRecipe = level.recipeAccess()
                    .getRecipeFor(machine.recipeType(), new SingleRecipeInput(input), level)
                    .orElse(null);
        }
        return cachedRecipe;
    }

    private @Nullable RecipeHolder<OreRecipe> current() {
        var input = slots.stack(INPUT);
        // Reads the cache without a lookup. It returns null until recipeFor has seen the current
        // item, so the menu values built on it read zero until the next tick.
        return input.isEmpty() || cachedItem != input.getItem() ? null : cachedRecipe;
    }

    /** Input slot filter: only items with a recipe; off the server anything is accepted. */
    private boolean canProcess(ItemStack stack) {
        // Unlike recipeFor, this filter runs a fresh lookup every time and does not touch the
        // cache.
        if (level instanceof ServerLevel server) {
            return server.recipeAccess()
                    .getRecipeFor(machine.recipeType(), new SingleRecipeInput(stack), server)
                    .isPresent();
        }
        return true;
    }

    public double progressFraction() {
        var recipe = current();
        if (recipe == null) {
            return 0;
        }
        // Example: 1500 of 2000 mJ gives 0.75; progress above need is held at 1.
        return Math.clamp((double) progress / need(recipe.value()), 0, 1);
    }

    public long ticksLeft() {
        var recipe = current();
        if (recipe == null) {
            return 0;
        }
        long left = Math.max(0, need(recipe.value()) - progress);
        // Rounds up, so a partial tick counts as a whole one: 1500 mJ left at 500 per tick is 3
        // ticks, and 1501 is 4.
        return (left + tier.millijoulesPerTick() - 1) / tier.millijoulesPerTick();
    }

    /** Item handler for a face: none on the back, the port mode elsewhere, all slots for no side. */
    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (side == null) {
            // An unsided request gets the whole slot set, ignoring port modes.
            return slots;
        }
        var facing = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        if (side == facing.getOpposite()) {
            return null;
        }
        // The port mode is looked up for this face relative to where the block faces, and the slot
        // view is limited to that mode.
        return slots.sided(ports.mode(side, facing));
    }

    /** Power is accepted from the back only. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // A null side gets no power handler, unlike items, where it gets every slot.
        return side != null
                && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
                ? power : null;
    }

    private void portsChanged() {
        setChanged();
        if (level != null) {
            // Dropping cached capabilities at this position makes neighbours look the handlers up
            // again under the new port modes.
            level.invalidateCapabilities(worldPosition);
        }
    }

    // -------------------------------------------------------------------------
    // Device

    /** The label is the network name, or else the block's translated name. */
    @Override
    public DeviceInfo info() {
        var fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        // Off the server, or without a stored name, the label is the block's translated name.
        var label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, machine.id(), label);
    }

    @Override
    public String rename(String label) {
        if (level instanceof ServerLevel server) {
            var stored = NetworkNames.set(server, worldPosition, label);
            // When NetworkNames.set returns null, the reply falls back to whatever label info()
            // now reports.
            return stored == null ? info().label() : stored;
        }
        throw new DeviceException("the machine is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        // Each op name here must match a case in call, or calling it raises the default error.
        return List.of(
                OpSpec.of("status", "What the machine is doing: status, tier, pace, power, "
                        + "and what is in its slots."),
                OpSpec.of("recipes", "Everything this machine can process: each input, how many "
                        + "go in at once, and what comes out."),
                OpSpec.of("time_left", "Seconds until the current batch is done at full power; "
                        + "0 with nothing to do."),
                OpSpec.of("enable", "Turns the machine on (true) or off (false). Items stay where "
                        + "they are.", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "recipes" -> recipeList();
            // Converts ticks to seconds at the standard 20 ticks per second.
            case "time_left" -> ticksLeft() / 20.0;
            case "enable" -> {
                // Only a Boolean first argument is accepted; a missing argument or any other type
                // raises an error and leaves the flag unchanged.
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                enabled = on;
                setChanged();
                yield enabled;
            }
            // The error names the machine by its id, with underscores turned into spaces.
            default -> throw new DeviceException("the " + machine.id().replace('_', ' ')
                    + " has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        // Insertion order is kept, so callers see the keys in the order written here.
        var map = new LinkedHashMap<String, Object>();
        map.put("status", status.name());
        map.put("enabled", enabled);
        map.put("machine", machine.id());
        map.put("tier", tier.tier().number());
        map.put("age", tier.tier().ageId());
        map.put("items_per_minute", tier.itemsPerMinute());
        map.put("joules_per_item", tier.joulesPerItem());
        map.put("rebuilding", rebuild.active());
        map.put("watts", power.powerMilliwatts() / 1000.0);
        map.put("stored_j", power.storedMillijoules() / 1000.0);
        map.put("progress", progressFraction());
        map.put("processed", (double) processed);
        map.put("input", stackMap(slots.stack(INPUT)));
        map.put("output", stackMap(slots.stack(OUTPUT)));
        // The byproduct slot is reported only for machine kinds that have byproducts.
        if (machine.byproducts()) {
            map.put("byproduct", stackMap(slots.stack(BYPRODUCT)));
        }
        return map;
    }

    private List<Object> recipeList() {
        var out = new ArrayList<Object>();
        // Off the server the list stays empty.
        if (level instanceof ServerLevel server) {
            for (var holder : server.recipeAccess().recipeMap().byType(machine.recipeType())) {
                var recipe = holder.value();
                var map = new LinkedHashMap<String, Object>();
                // Lists every item id the ingredient accepts.
                map.put("input", recipe.ingredient().items()
                        .map(item -> BuiltInRegistries.ITEM.getKey(item.value()).toString())
                        .toList());
                map.put("count", recipe.count());
                map.put("output", stackMap(recipe.result()));
                if (recipe.hasByproduct()) {
                    map.put("byproduct", stackMap(recipe.byproduct()));
                    map.put("byproduct_every", recipe.byproductEvery());
                }
                out.add(map);
            }
        }
        return out;
    }

    /**
     * An empty stack is reported as null rather than as a zero count.
     */
    private static @Nullable Map<String, Object> stackMap(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        var map = new LinkedHashMap<String, Object>();
        map.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        map.put("count", stack.getCount());
        return map;
    }

    // -------------------------------------------------------------------------
    // Menu

    @Override
    public Component getDisplayName() {
        return OreContent.family(machine).name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu gets the live slots and data, not copies.
        return new OreMachineMenu(id, inventory, machine, tier.tier(), slots, data, worldPosition);
    }

    /** Drops the contents when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            // Drops a copy of each slot's stack; the slots themselves are not emptied here.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        out.putLong("progress_mj", progress);
        if (progressRecipe != null) {
            out.putString("progress_recipe", progressRecipe);
        }
        var counts = out.childrenList("byproduct_counts");
        byproductCounts.forEach((id, count) -> {
            // Skipping zeros is safe because loading reads a missing recipe as a count of zero.
            if (count <= 0) {
                return; // zeros carry nothing
            }
            var entry = counts.addChild();
            entry.putString("recipe", id);
            entry.putInt("count", count);
        });
        out.putLong("processed", processed);
        out.putBoolean("enabled", enabled);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Copy into the existing slots; slots missing from the save are left empty.
        var restored = new MachineSlots(() -> {});
        restored.deserialize(in);
        for (int i = 0; i < slots.size(); i++) {
            slots.setStack(i, i < restored.size() ? restored.stack(i).copy() : ItemStack.EMPTY);
        }
        power.load(in);
        ports.load(in);
        // A missing or negative saved value becomes zero.
        progress = Math.max(0, in.getLongOr("progress_mj", 0));
        // Absent means no recipe owns the progress; the next work call then resets progress unless
        // the input has no recipe.
        progressRecipe = in.getString("progress_recipe").orElse(null);
        byproductCounts.clear();
        in.childrenListOrEmpty("byproduct_counts").stream().forEach(entry -> entry.getString("recipe")
                .ifPresent(id -> byproductCounts.put(id, Math.max(0, entry.getIntOr("count", 0)))));
        processed = Math.max(0, in.getLongOr("processed", 0));
        // A save without the flag loads as enabled.
        enabled = in.getBooleanOr("enabled", true);
        // The current id is passed as the fallback when the save holds none.
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }

    public Tier tierLevel() {
        return tier.tier();
    }
}
