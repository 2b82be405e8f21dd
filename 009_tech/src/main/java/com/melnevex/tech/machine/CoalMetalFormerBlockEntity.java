/*
 * Runs the coal metal former on the server and keeps its three stacks. Each tick, serverTick
 * checks for usable input and output room, lights a new fuel item only when there is work, and
 * lets FormingCycle.advance move progress and fuel by one tick. When a process completes, the
 * input is consumed and the recipe's result is added to the output. The status code and all
 * readings reach the menu through the data suppliers, whose order is the index order the menu
 * reads. Port modes decide, relative to the block's FACING, which slots each side offers to
 * automation. The recipe, ports and burn counters are saved with the stacks.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.SlotContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The former's working parts: an input, a fuel and an output slot, the chosen
 * {@link FormingRecipe}, and the cycle ({@link FormingCycle}): while it can process, a coal burns
 * down one tick at a time and the process advances with it. Items move in and out through its
 * faces by their {@link PortMode}.
 */
public final class CoalMetalFormerBlockEntity extends BlockEntity implements WorldlyContainer, SlotContainer, MenuProvider, FurnaceMachineBlock.Ticking {
    /**
     * Indices into items, used alike by serverTick, the menu's slots and the sided container.
     */
    public static final int INPUT = 0, FUEL = 1, OUTPUT = 2;
    /** Data entries the menu reads: progress, length, fuel left, fuel total, recipe, six ports, status. */
    public static final int DATA_COUNT = 12;
    /** 0 no input, 1 no fuel, 2 output full, 3 running (as the factory simulation's former). */
    public static final int NO_INPUT = 0, NO_FUEL = 1, OUTPUT_FULL = 2, RUNNING = 3;

    /**
     * One stack per slot index; loadAdditional clears and refills it in place, so the list object
     * never changes.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    /**
     * Six starting modes, one per face, in MachinePorts' own face order; portsChanged is handed
     * over as the hook for port changes.
     */
    private final MachinePorts ports = new MachinePorts(this::portsChanged,
            PortMode.OFF, PortMode.INPUT, PortMode.INPUT, PortMode.INPUT, PortMode.INPUT, PortMode.OUTPUT);
    /**
     * Default process, and also the one loadAdditional falls back to when no key is saved.
     */
    private FormingRecipe recipe = FormingRecipe.IRON_PLATE;
    private int progress;
    /**
     * Burning ticks left on the current fuel item; it counts down only while the former can
     * process.
     */
    private int fuelRemaining;
    /**
     * Full burn length of the last fuel item lit, kept only for the menu's fuel gauge.
     */
    private int fuelTotal;
    /**
     * Recomputed every tick and not saved, so after loading it reads NO_INPUT until the first
     * tick.
     */
    private int status = NO_INPUT;

    /**
     * The add order fixes the indices: 0 progress, 1 length, 2 fuel left, 3 fuel total, 4 recipe
     * ordinal, 5 to 10 the modes of front, back, left, right, top and bottom, and 11 status;
     * DATA_COUNT must equal these twelve.
     */
    public final MachineData data = new MachineData()
            .add(() -> progress)
            .add(() -> recipe.ticks)
            .add(() -> fuelRemaining)
            .add(() -> fuelTotal)
            .add(() -> recipe.ordinal())
            .add(() -> ports.mode(MachineFace.FRONT).ordinal())
            .add(() -> ports.mode(MachineFace.BACK).ordinal())
            .add(() -> ports.mode(MachineFace.LEFT).ordinal())
            .add(() -> ports.mode(MachineFace.RIGHT).ordinal())
            .add(() -> ports.mode(MachineFace.TOP).ordinal())
            .add(() -> ports.mode(MachineFace.BOTTOM).ordinal())
            .add(() -> status);

    public CoalMetalFormerBlockEntity(BlockPos pos, BlockState state) {
        super(MelneVexTech.FORMER_ENTITY.get(), pos, state);
    }

    /** Switches the process; choosing another one starts its timer over. */
    public void select(FormingRecipe selected) {
        // Choosing the recipe already selected keeps the progress made so far.
        if (selected != recipe) {
            recipe = selected;
            progress = 0;
            setChanged();
        }
    }

    public PortMode port(MachineFace face) {
        return ports.mode(face);
    }

    public MachinePorts ports() {
        return ports;
    }

    /**
     * Besides marking the entity for saving, this pushes a block update to clients so the ports
     * shown there follow the change; level is null before the entity is placed.
     */
    private void portsChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private boolean hasInput() {
        ItemStack in = items.get(INPUT);
        // Both the item and the count must match: the iron gear needs 4 iron ingots, so a stack of
        // 3 fails and serverTick resets progress.
        return recipe.accepts(in) && in.getCount() >= recipe.inputCount;
    }

    private boolean hasRoom() {
        ItemStack out = items.get(OUTPUT);
        ItemStack made = recipe.result();
        // Example: copper wire makes 3; an output of 62 wire with a stack limit of 64 gives 62 + 3
        // = 65, so there is no room, while an empty output slot always fits 3.
        return FormingCycle.hasOutputRoom(out.getCount(), made.getCount(), made.getMaxStackSize(),
                ItemStack.isSameItemSameComponents(out, made));
    }

    public void serverTick(ServerLevel level, BlockState state) {
        boolean validInput = hasInput();
        boolean canProcess = validInput && hasRoom();
        // Only missing input clears progress; a full output keeps it, so the process resumes once
        // the output is emptied.
        if (!validInput) progress = 0;
        // Fuel is lit only when there is work, so a blocked former wastes none.
        if (canProcess && fuelRemaining == 0) {
            // fuelTicks is 0 for anything that does not burn. Only one item is used up per light,
            // and both counters start from its burn length.
            int ticks = CoalGeneratorBlockEntity.fuelTicks(items.get(FUEL));
            if (ticks > 0) {
                items.get(FUEL).shrink(1);
                fuelTotal = ticks;
                fuelRemaining = ticks;
            }
        }
        // Example: an iron plate (200 ticks) at progress 199 with 5 fuel ticks gives progress 0,
        // fuel 4 and a completed process; with canProcess false, both values come back unchanged.
        FormingCycle.Step step = FormingCycle.advance(progress, recipe.ticks, fuelRemaining, canProcess);
        // Compared before the fields are overwritten, so it records whether this tick moved
        // anything.
        boolean changed = step.progress() != progress || step.fuelRemaining() != fuelRemaining;
        progress = step.progress();
        fuelRemaining = step.fuelRemaining();
        if (step.completed()) {
            // hasInput held at the start of this tick, so at least inputCount items are present.
            items.get(INPUT).shrink(recipe.inputCount);
            ItemStack out = items.get(OUTPUT);
            ItemStack made = recipe.result();
            // An empty slot takes the fresh stack from result() as it is; otherwise the count is
            // added, and hasRoom has already shown that it fits.
            if (out.isEmpty()) items.set(OUTPUT, made);
            else out.grow(made.getCount());
        }
        // Checked in priority order: no input, then a full output (checked again after any
        // completion), then no fuel only when nothing is burning and the fuel slot holds nothing
        // usable; anything else counts as running.
        status = !validInput ? NO_INPUT : !hasRoom() ? OUTPUT_FULL
                : fuelRemaining <= 0 && CoalGeneratorBlockEntity.fuelTicks(items.get(FUEL)) == 0 ? NO_FUEL : RUNNING;
        // A blocked former with fuel left stays unlit, since that fuel is not burning.
        boolean lit = fuelRemaining > 0 && canProcess;
        FurnaceMachineBlock.showLit(level, worldPosition, state, lit);
        // Saving is requested only on ticks that changed progress, fuel or stacks.
        if (changed || step.completed()) setChanged();
    }

    // ---- menu ----------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.coal_metal_former");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu gets this entity as its container and the live data, so the server-side screen
        // works on the former itself.
        return new CoalMetalFormerMenu(id, inventory, this, data, worldPosition);
    }

    // ---- sided container -----------------------------------------------------------------------

    private PortMode modeAt(@Nullable Direction side) {
        // A null side, meaning access not through a face, gets full access.
        if (side == null) return PortMode.BOTH;
        // The world direction becomes a machine face by way of the block's FACING, so the ports
        // turn with the block.
        return ports.mode(side, getBlockState().getValue(AbstractFurnaceBlock.FACING));
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        PortMode mode = modeAt(side);
        // BOTH exposes all three slots, an input face exposes input and fuel, and an output face
        // exposes only the output.
        if (mode.allowsInput && mode.allowsOutput) return new int[]{INPUT, FUEL, OUTPUT};
        if (mode.allowsInput) return new int[]{INPUT, FUEL};
        if (mode.allowsOutput) return new int[]{OUTPUT};
        return new int[0];
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Both rules must pass: the face must allow input and the slot must accept the item, so
        // the output slot never takes items through a face.
        return modeAt(side).allowsInput && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the output slot can be pulled from, even through a face that allows both.
        return slot == OUTPUT && modeAt(side).allowsOutput;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            // Follows the current recipe, so the items allowed in change when the process is
            // switched.
            case INPUT -> recipe.accepts(stack);
            case FUEL -> CoalGeneratorBlockEntity.fuelTicks(stack) > 0;
            default -> false;
        };
    }

    @Override
    public NonNullList<ItemStack> items() {
        return items;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // This overrides the default setItem to add one rule: an input that no longer matches the
        // recipe drops the progress made.
        if (slot == INPUT && !recipe.accepts(stack)) progress = 0;
        setChanged();
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        ports.save(out);
        // Stored by key rather than ordinal, so the saved choice is read back through byKey.
        out.putString("Recipe", recipe.key);
        out.putInt("Progress", progress);
        out.putInt("FuelRemaining", fuelRemaining);
        out.putInt("FuelTotal", fuelTotal);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        ports.load(in);
        // An unknown or missing key gives IRON_PLATE.
        recipe = FormingRecipe.byKey(in.getStringOr("Recipe", FormingRecipe.IRON_PLATE.key));
        // Negative saved values are read as 0.
        progress = Math.max(0, in.getIntOr("Progress", 0));
        fuelRemaining = Math.max(0, in.getIntOr("FuelRemaining", 0));
        fuelTotal = Math.max(0, in.getIntOr("FuelTotal", 0));
    }
}
