package com.melnevex.tech.machine.furnace;

import com.melnevex.core.machine.PortMode;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.item.crafting.RecipeType;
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

/**
 * The electric furnace: holds {@link FurnaceTier#lanes} independent input and output stacks, pays
 * {@code milliwattsPerLane} for every lane that is ready to smelt each tick, and advances those lanes only when the power was paid.
 * Items move through the sided ports; power comes in through the terminal on the back.
 *
 * <p>As a network device it can be renamed through NetworkNames and offers the "status" and "enable" operations.
 */
public final class ElectricFurnaceBlockEntity extends BlockEntity implements MenuProvider, Device {

    /** What the furnace is doing right now. */
    public enum Status {
        /** At least one lane advanced this tick. */
        SMELTING,
        /** Lanes are ready but the power could not be paid. */
        NO_POWER,
        /** Nothing to smelt. */
        IDLE,
        /** Items are waiting, but their outputs have no room. */
        OUTPUT_FULL,
        /** Smelting is switched off. */
        PAUSED
    }

    /** The smelt result for an input; empty if there is none. */
    @FunctionalInterface
    public interface Smelting {
        ItemStack result(ItemStack input);
    }

    private final FurnaceTier tier;
    private final MachineSlots slots;
    private final MachinePower power;
    private final MachinePorts ports;
    /** Progress of each lane, in ticks. */
    private final int[] progress;

    private ItemStack cachedResult = ItemStack.EMPTY;
    private Item cachedItem; // the item cachedResult belongs to
    private boolean enabled = true;
    public final MachineData data;
    private Status status = Status.IDLE;
    private String deviceId = DeviceIds.fresh();

    public ElectricFurnaceBlockEntity(final BlockPos pos, final BlockState state) {
        super(FactoryContent.FURNACE_ENTITY.get(), pos, state);
        // A block other than ElectricFurnaceBlock falls back to tier 1, so the slot layout always
        // matches some known tier.
        this.tier = FurnaceTier.of(state.getBlock() instanceof final ElectricFurnaceBlock block ? block.tier().number() : 1);
        this.power = new MachinePower(tier.capacityMillijoules(), 250);
        // Slots interleave per lane: even index is the input and the odd index after it is that
        // lane's output, so lane n uses slots 2n and 2n+1.
        final MachineSlots.Role[] roles = new MachineSlots.Role[tier.lanes() * 2];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = i % 2 == 0 ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
        }
        this.slots = new MachineSlots(this::setChanged, roles);
        for (int lane = 0; lane < tier.lanes(); lane++) {
            // Only input slots get the recipe filter; outputs take whatever the lane produces.
            slots.filter(lane * 2, this::canSmelt);
        }
        // Ports are given in a fixed order; the first two are OFF and the other four accept both
        // directions.
        this.ports = new MachinePorts(this::portsChanged, PortMode.OFF, PortMode.OFF, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);
        this.progress = new int[tier.lanes()];
        // The order of these entries is the index order the menu reads (PROGRESS, TOTAL, STATUS,
        // ...), so adding or moving one shifts every later index.
        this.data = new MachineData()
                .add(() -> progress[0])
                .add(tier::ticksPerItem)
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100L)
                .clamped(() -> power.storedMillijoules() / 1000L)
                .clamped(() -> power.capacityMillijoules() / 1000L)
                .flag(power::supplied)
                .add(this::busyLanes);
    }

    public FurnaceTier tier() {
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

    /** Smelts, then keeps the block's lit state in step with whether it did. */
    public void serverTick(final ServerLevel level, final BlockState state) {
        final boolean lit = work(input -> smeltResult(level, input));
        // The block state is written only when lit changes, which avoids a block update every
        // tick.
        if (state.getValue(AbstractFurnaceBlock.LIT).booleanValue() != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /**
     * One tick of work, with the smelt lookup injected so the power logic is testable without a recipe manager. Stages the lanes that can
     * produce into an empty output or one they would match and fit, draws {@code milliwattsPerLane} per staged lane, and advances the
     * staged lanes if the power was paid.
     *
     * @return whether any lane advanced
     */
    public boolean work(final Smelting lookup) {
        final List<Integer> ready = new ArrayList<>();
        boolean anyInput = false;
        boolean blocked = false;
        for (int lane = 0; lane < tier.lanes(); lane++) {
            final ItemStack input = slots.stack(lane * 2);
            if (input.isEmpty()) {
                // An empty lane loses its progress, so a refilled lane starts from zero.
                progress[lane] = 0;
                continue;
            }
            anyInput = true;
            final ItemStack result = lookup.result(input);
            if (result.isEmpty()) {
                // Progress also resets when the input has no smelt result.
                progress[lane] = 0;
            } else if (!fits(lane, result)) {
                // A lane with a full or mismatched output keeps its progress; it is only paused,
                // not reset.
                blocked = true;
            } else {
                ready.add(lane);
            }
        }
        final boolean working = enabled && !ready.isEmpty();
        // The draw scales with the number of ready lanes: three ready lanes at 500 mW each request
        // 1,500 mW. When nothing is ready, run is still called with zero.
        final boolean paid = power.run(working ? tier.milliwattsPerLane() * ready.size() : 0L);
        // Payment is all or nothing: if the full draw cannot be paid, no lane advances this tick.
        if (working && paid) {
            for (final int lane : ready) {
                advance(lane, lookup);
            }
            status = Status.SMELTING;
        } else if (!enabled && anyInput) {
            status = Status.PAUSED;
        } else if (working) {
            status = Status.NO_POWER; // staged and ready, but the power could not be paid
        } else if (blocked) {
            status = Status.OUTPUT_FULL;
        } else {
            status = Status.IDLE;
        }
        return status == Status.SMELTING;
    }

    private void advance(final int lane, final Smelting lookup) {
        // The item completes on the tick progress reaches ticksPerItem: with 200 ticks per item,
        // the 200th paid tick produces it.
        if (++progress[lane] < tier.ticksPerItem()) {
            return;
        }
        progress[lane] = 0;
        final ItemStack input = slots.stack(lane * 2);
        final ItemStack result = lookup.result(input);
        // The result is looked up again at completion because the input may have changed since
        // staging.
        if (result.isEmpty()) {
            return;
        }
        // Output and input change together or not at all.
        try (Transaction tx = Transaction.openRoot()) {
            final int out = slots.produce(lane * 2 + 1, result, tx);
            final int used = slots.extract(lane * 2, ItemResource.of(input), 1, tx);
            // If the output took fewer items than the result or the input did not give exactly
            // one, the transaction closes uncommitted and both slots stay unchanged.
            if (out == result.getCount() && used == 1) {
                tx.commit();
            }
        }
    }

    /** Whether {@code result} fits the lane's output. */
    private boolean fits(final int lane, final ItemStack result) {
        final ItemStack out = slots.stack(lane * 2 + 1);
        if (out.isEmpty()) {
            return true;
        }
        // An occupied output fits only if it holds the same item and components and the combined
        // count stays within its max stack size.
        return ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    /** The furnace's smelt lookup: the recipe manager, cached on the last item looked up. */
    private ItemStack smeltResult(final ServerLevel level, final ItemStack input) {
        final Item item = input.getItem();
        // The cache key is the Item alone, so inputs of the same item with different components
        // share one cached result.
        if (cachedItem != item) {
            cachedItem = item;
            cachedResult = level.recipeAccess()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level)
                    .map(holder -> holder.value().assemble(new SingleRecipeInput(input)))
                    .orElse(ItemStack.EMPTY);
        }
        // A copy is returned so callers that count or move the stack cannot change the cached one.
        return cachedResult.copy();
    }

    private boolean canSmelt(final ItemStack stack) {
        // On the client the recipe lookup is server-side; assume smeltable and let the server refuse.
        if (level instanceof final ServerLevel server) {
            return server.recipeAccess().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), server).isPresent();
        }
        return true;
    }

    private int busyLanes() {
        int busy = 0;
        for (final int p : progress) {
            if (p > 0) {
                busy++;
            }
        }
        return busy;
    }

    // --- faces ---

    /**
     * Items through the sided ports; the back exposes no items, since the power terminal sits there.
     */
    @Nullable
    public ResourceHandler<ItemResource> items(@Nullable final Direction side) {
        if (side == null) {
            // Unsided access is not limited by port modes and reaches inputs and outputs alike.
            return slots; // unsided access sees every slot
        }
        final Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        if (side == front.getOpposite()) {
            return null; // power terminal lives there
        }
        return slots.sided(ports.mode(side, front));
    }

    /** The power terminal: only on the back. */
    @Nullable
    public MachinePower powerTerminal(@Nullable final Direction side) {
        // A null side never reaches the terminal.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite() ? power : null;
    }

    private void portsChanged() {
        setChanged();
        if (level != null) {
            // Port modes change which handler each side exposes, so cached capabilities at this
            // position are invalidated.
            level.invalidateCapabilities(worldPosition);
        }
    }

    // --- Device ---

    @Override
    public DeviceInfo info() {
        final String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        final String label = level instanceof final ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "electric_furnace", label);
    }

    @Override
    public String rename(final String name) {
        if (level instanceof final ServerLevel server) {
            final String set = NetworkNames.set(server, worldPosition, name);
            // When NetworkNames.set returns null, the current label is returned instead.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the furnace is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What the furnace is doing: status, power, and each lane's items and progress."),
                OpSpec.of("enable", "Turns smelting on (true) or off (false). Items stay where they are.", "on"));
    }

    @Override
    public Object call(final String op, final List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "enable" -> {
                // Only an actual Boolean is accepted; a missing argument or any other type fails.
                if (args.isEmpty() || !(args.getFirst() instanceof final Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                enabled = on;
                setChanged();
                yield enabled;
            }
            default -> throw new DeviceException("the electric furnace has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status);
        out.put("enabled", enabled);
        out.put("tier", tier.tier().number());
        out.put("watts", power.powerMilliwatts() / 1000.0);
        out.put("stored_j", power.storedMillijoules() / 1000.0);
        final List<Object> lanes = new ArrayList<>();
        for (int lane = 0; lane < tier.lanes(); lane++) {
            final Map<String, Object> l = new LinkedHashMap<>();
            l.put("input", stackMap(slots.stack(lane * 2)));
            l.put("output", stackMap(slots.stack(lane * 2 + 1)));
            // Progress is a fraction of the item: 50 of 200 ticks gives 0.25.
            l.put("progress", (double) progress[lane] / tier.ticksPerItem());
            lanes.add(l);
        }
        out.put("lanes", lanes);
        return out;
    }

    private static @Nullable Map<String, Object> stackMap(final ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    // --- menu ---

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        return new ElectricFurnaceMenu(id, inv, tier.tier().number(), slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (level == null) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            // Every slot drops, inputs and outputs alike; each stack is copied before it is
            // dropped.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
        }
    }

    // --- persistence ---

    @Override
    protected void saveAdditional(final ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        // The array is cloned so the saved value cannot change with later ticks.
        out.putIntArray("progress", progress.clone());
        out.putBoolean("enabled", enabled);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(final ValueInput in) {
        super.loadAdditional(in);
        // Copy into this tier's slots; a save from another tier keeps this tier's lanes.
        final MachineSlots restored = new MachineSlots(() -> {});
        restored.deserialize(in);
        for (int i = 0; i < slots.size(); i++) {
            slots.setStack(i, i < restored.size() ? restored.stack(i).copy() : ItemStack.EMPTY);
        }
        power.load(in);
        ports.load(in);
        final int[] saved = in.getIntArray("progress").orElse(new int[0]);
        for (int i = 0; i < progress.length; i++) {
            // Saved progress is clamped to 0 through ticksPerItem. Extra saved entries from a tier
            // with more lanes are ignored, and missing ones start at zero.
            progress[i] = i < saved.length ? Math.clamp(saved[i], 0, tier.ticksPerItem()) : 0;
        }
        enabled = in.getBooleanOr("enabled", true);
        // Without a saved id, the id generated at construction is kept.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
