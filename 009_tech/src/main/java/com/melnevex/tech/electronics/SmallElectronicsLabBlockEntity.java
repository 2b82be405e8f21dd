/*
 * Runs the lab once per server tick, in a fixed order. First it takes in power and lets the
 * etchant chemistry and the board salvage advance. Then it checks four things in turn: the chosen
 * blueprint, the materials, room in the output slot and power for this tick. The first failing
 * check sets the status; only when all pass does the etch progress by one tick. The same state is
 * exposed in three places: the menu's data slots, the device-bus calls "status" and "blueprints",
 * and the saved fields, and power reaches the lab only through its back face.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The small electronics lab: etches boards from a blueprint. Slots: 0 a blank board, 1 etchant,
 * 2 the etched board; 3 salt, 4 iron, 5 a water bucket and 6 the etchant the chemistry makes of
 * them; 7 to 12 the parts the blueprint lists; 13 salvage, where an etched board is stripped back
 * to a blank one. An etch takes {@link Blueprint#ETCH_TICKS} ticks of power and uses the board,
 * one etchant and the parts; mixing etchant takes {@link #CHEMISTRY_TICKS} ticks.
 */
public final class SmallElectronicsLabBlockEntity extends ElectronicsMachineBlockEntity implements Device {
    /**
     * Slot indices. The parts occupy PARTS to PARTS + PART_SLOTS - 1, that is 7 to 12, and SLOTS
     * (14) must match the fourteen entries of the menu's POS table.
     */
    public static final int BLANK = 0, ETCHANT = 1, OUTPUT = 2, SALT = 3, IRON = 4, WATER = 5, MIXED = 6,
            PARTS = 7, PART_SLOTS = 6, SALVAGE = 13, SLOTS = 14;
    public static final int CHEMISTRY_TICKS = 80;
    /**
     * drawMw reports ETCH_MW on a tick that etched and IDLE_MW on any other tick;
     * requestedMilliamps sizes the current request from the sum of the two.
     */
    public static final long ETCH_MW = 20_000, IDLE_MW = 500;
    public static final long CAPACITY_MJ = 20_000;
    public static final int RESISTANCE_MOHM = 24_000;

    /** What the lab is doing. */
    public enum Status { NO_BLUEPRINT, MISSING, NO_POWER, OUTPUT_FULL, ETCHING }

    /**
     * Index into Blueprint.all(); -1 means none, and any index outside the list also resolves to
     * no blueprint.
     */
    private int selected = -1;
    /**
     * Bitmask from BlueprintKnowledge for the player who last opened the menu or selected a
     * blueprint; the menu tests bit i to decide whether blueprint i is known.
     */
    private int knownMask;
    /**
     * Paid etching ticks of the current board, reset to 0 when the etch completes, when materials
     * go missing or when a different blueprint is chosen.
     */
    private int progress;
    /**
     * Consecutive ticks for which the chemistry inputs have been ready; any tick they are not
     * ready resets it to 0.
     */
    private int chemistry;
    private Status status = Status.NO_BLUEPRINT;

    /**
     * The order of these nine readings is the index the menu reads them by. For example, drawMw
     * 20,000 mW / 100 sends 200, which the menu's watts() turns into 20.0. Energy is sent as mJ /
     * 1,000, i.e. whole joules. Progress is sent as a percentage: progress at half of ETCH_TICKS
     * sends 50.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> progress * 100 / Blueprint.ETCH_TICKS)
            .add(() -> chemistry)
            .add(() -> selected)
            .add(() -> knownMask)
            .clamped(() -> drawMw / 100)
            .clamped(() -> energy.storedMillijoules() / 1_000)
            .clamped(() -> CAPACITY_MJ / 1_000)
            .flag(supply::open);

    public SmallElectronicsLabBlockEntity(BlockPos pos, BlockState state) {
        super(ElectronicsContent.LAB_ENTITY.get(), pos, state, SLOTS, CAPACITY_MJ);
    }

    public Status status() {
        return status;
    }

    /**
     * An index that no longer fits the list, for example after the list shrinks, gives null, and
     * the next tick reports NO_BLUEPRINT.
     */
    public @Nullable Blueprint blueprint() {
        List<Blueprint> all = Blueprint.all();
        return selected >= 0 && selected < all.size() ? all.get(selected) : null;
    }

    /** Chooses the blueprint to etch; the player's knowledge is shown on the screen from now. */
    public void select(int index, Player player) {
        // Only a change of blueprint discards progress; re-selecting the current one keeps the
        // partial etch.
        if (index != selected) progress = 0;
        selected = index;
        knownMask = BlueprintKnowledge.mask(player);
        setChanged();
    }

    /**
     * Static ticker entry point; it only forwards to the instance.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, SmallElectronicsLabBlockEntity lab) {
        lab.serverTick(level, state);
    }

    private void serverTick(Level level, BlockState state) {
        supply.feed(energy);
        // The non-short-circuit | makes salvage run even on a tick when chemistry finishes; with
        // || it would be skipped whenever chemistry returned true.
        boolean changed = chemistry() | salvage();
        Blueprint b = blueprint();
        boolean working = false;
        if (b == null) {
            status = Status.NO_BLUEPRINT;
            progress = 0;
        } else if (!hasMaterials(b)) {
            status = Status.MISSING;
            progress = 0;
        } else if (!fits(items.get(OUTPUT), b.result())) {
            status = Status.OUTPUT_FULL;
        } else if (!energy.consumePower(ETCH_MW, 1)) {
            status = Status.NO_POWER;
        } else {
            status = Status.ETCHING;
            working = true;
            // Pre-increment: the board is finished on the ETCH_TICKS-th paid tick, then the count
            // starts again at 0.
            if (++progress >= Blueprint.ETCH_TICKS) {
                etch(b);
                progress = 0;
                changed = true;
            }
        }
        drawMw = working ? ETCH_MW : IDLE_MW;
        // Only blocks whose state has LIT get the lamp updated.
        if (state.hasProperty(AbstractFurnaceBlock.LIT)) FurnaceMachineBlock.showLit(level, worldPosition, state, working);
        if (changed) setChanged();
    }

    /** Salt, iron and a water bucket become etchant over {@link #CHEMISTRY_TICKS} ticks. */
    private boolean chemistry() {
        // Both products must fit before mixing starts: two etchant into MIXED and the empty bucket
        // into SALVAGE. An etched board waiting in SALVAGE therefore blocks the chemistry until
        // salvage has cleared it.
        boolean ready = items.get(SALT).is(ElectronicsContent.SALT.get()) && items.get(IRON).is(Items.IRON_INGOT)
                && items.get(WATER).is(Items.WATER_BUCKET)
                && fits(items.get(MIXED), new ItemStack(ElectronicsContent.ETCHANT.get(), 2))
                && fits(items.get(SALVAGE), new ItemStack(Items.BUCKET));
        if (!ready) {
            chemistry = 0;
            return false;
        }
        // Mixing completes after CHEMISTRY_TICKS (80) consecutive ready ticks; the counter then
        // restarts at 0, so the menu sees 0 to 79.
        if (++chemistry < CHEMISTRY_TICKS) return false;
        chemistry = 0;
        items.get(SALT).shrink(1);
        items.get(IRON).shrink(1);
        // The whole water bucket is used up; its empty bucket goes to SALVAGE instead.
        items.set(WATER, ItemStack.EMPTY);
        grow(MIXED, new ItemStack(ElectronicsContent.ETCHANT.get(), 2));
        grow(SALVAGE, new ItemStack(Items.BUCKET));
        return true;
    }

    /** An etched board in the salvage slot goes back to a blank board. */
    private boolean salvage() {
        // Strips at most one board per tick, and only while BLANK can take another blank board.
        ItemStack scrap = items.get(SALVAGE);
        if (!scrap.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())) return false;
        ItemStack blank = new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
        if (!fits(items.get(BLANK), blank)) return false;
        scrap.shrink(1);
        grow(BLANK, blank);
        return true;
    }

    private boolean hasMaterials(Blueprint b) {
        // Takes the same preconditions that etch relies on: a blank board, some etchant in either
        // slot, and enough of each listed part.
        if (!items.get(BLANK).is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get())) return false;
        if (etchantSlot() < 0) return false;
        for (var part : b.parts().entrySet()) {
            // count adds up all six part slots, so a requirement may be split across several
            // slots.
            if (count(part.getKey()) < part.getValue()) return false;
        }
        return true;
    }

    /**
     * ETCHANT is preferred over MIXED; -1 means neither slot holds etchant.
     */
    private int etchantSlot() {
        if (items.get(ETCHANT).is(ElectronicsContent.ETCHANT.get())) return ETCHANT;
        if (items.get(MIXED).is(ElectronicsContent.ETCHANT.get())) return MIXED;
        return -1;
    }

    private int count(Supplier<? extends Item> item) {
        int n = 0;
        for (int i = PARTS; i < PARTS + PART_SLOTS; i++) if (items.get(i).is(item.get())) n += items.get(i).getCount();
        return n;
    }

    /**
     * Called only after hasMaterials passed on the same tick, so etchantSlot() is not -1 and every
     * part total is enough. Parts are taken from the lowest slot first. Example: 3 resistors are
     * needed, slot 7 holds 2 and slot 9 holds 5; 2 are taken from slot 7, then 1 from slot 9,
     * leaving 4.
     */
    private void etch(Blueprint b) {
        items.get(BLANK).shrink(1);
        items.get(etchantSlot()).shrink(1);
        for (var part : b.parts().entrySet()) {
            int left = part.getValue();
            for (int i = PARTS; i < PARTS + PART_SLOTS && left > 0; i++) {
                ItemStack s = items.get(i);
                if (!s.is(part.getKey().get())) continue;
                int take = Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
        }
        grow(OUTPUT, b.result());
    }

    /**
     * && binds tighter than ||. An empty slot always fits; otherwise the item and components must
     * match and the total must not exceed the stack limit. Example: 63 etchant + 2 = 65 > 64 does
     * not fit.
     */
    private static boolean fits(ItemStack present, ItemStack made) {
        return present.isEmpty() || ItemStack.isSameItemSameComponents(present, made)
                && present.getCount() + made.getCount() <= present.getMaxStackSize();
    }

    /**
     * Assumes fits() was checked first; an empty slot takes the given stack itself.
     */
    private void grow(int slot, ItemStack made) {
        ItemStack present = items.get(slot);
        if (present.isEmpty()) items.set(slot, made);
        else present.grow(made.getCount());
    }

    // ---- device ---------------------------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        // The id is built from the hex of the packed block position, so each lab has its own id.
        return new DeviceInfo("lab@" + Long.toHexString(worldPosition.asLong()), "electronics_lab", "Electronics lab");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("status", "What the lab is doing, the blueprint and the progress."),
                OpSpec.of("blueprints", "The blueprints, in the order select takes."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", status.name().toLowerCase(Locale.ROOT));
                Blueprint b = blueprint();
                out.put("blueprint", b == null ? null : b.id());
                // Same percentage formula as the menu's progress reading.
                out.put("progress", progress * 100 / Blueprint.ETCH_TICKS);
                yield out;
            }
            // A blueprint's position in this list is the index select and the menu buttons use.
            case "blueprints" -> Blueprint.all().stream().map(Blueprint::id).toList();
            default -> throw new DeviceException("the lab has no operation '" + op + "'");
        };
    }

    // ---- power ----------------------------------------------------------------------------------

    /** Power comes in at the back. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        return FurnaceMachineBlock.isBack(getBlockState(), side) ? this : null;
    }

    @Override
    public int resistanceMilliohms() {
        return RESISTANCE_MOHM;
    }

    @Override
    public int requestedMilliamps(int suppliedMillivolts) {
        // Asks for nothing when the buffer is full or no voltage is supplied.
        if (suppliedMillivolts <= 0 || energy.isFull()) return 0;
        // Current = power / voltage, capped at 1,500 mA. At 20,000 mV: 20,500 mW × 1,000 / 20,000
        // = 1,025 mA. At 5,000 mV: 4,100 mA, which is capped to 1,500.
        return (int) Math.min(1_500L, (ETCH_MW + IDLE_MW) * 1_000L / suppliedMillivolts);
    }

    @Override public String powerStatus() {
        return switch (status) {
            case ETCHING -> "running";
            // An unpowered lab reports "empty"; every status other than ETCHING and NO_POWER uses
            // its lowercase name.
            case NO_POWER -> "empty";
            default -> status.name().toLowerCase(Locale.ROOT);
        };
    }

    // ---- container and menu ------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.small_electronics_lab");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Refreshes the known-blueprint mask when a player opens the menu, so the screen shows
        // that player's knowledge.
        knownMask = BlueprintKnowledge.mask(player);
        return new SmallElectronicsLabMenu(id, inventory, this, data, worldPosition);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Menu slots ask this through mayPlace. The output slot takes nothing by hand. SALVAGE
        // also accepts empty buckets, and the default case covers the six part slots.
        return switch (slot) {
            case BLANK -> stack.is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
            case ETCHANT, MIXED -> stack.is(ElectronicsContent.ETCHANT.get());
            case OUTPUT -> false;
            case SALT -> stack.is(ElectronicsContent.SALT.get());
            case IRON -> stack.is(Items.IRON_INGOT);
            case WATER -> stack.is(Items.WATER_BUCKET);
            case SALVAGE -> stack.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get()) || stack.is(Items.BUCKET);
            default -> stack.is(ElectronicsContent.TRANSISTOR.get()) || stack.is(ElectronicsContent.RESISTOR.get())
                    || stack.is(ElectronicsContent.CAPACITOR.get());
        };
    }

    // ---- saving ------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the block's own state is written here; items and energy are written by super.
        out.putInt("Selected", selected);
        out.putInt("Known", knownMask);
        out.putInt("Progress", progress);
        out.putInt("Chemistry", chemistry);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing "Selected" key loads as -1, meaning no blueprint; negative counters are
        // clamped to 0.
        selected = in.getIntOr("Selected", -1);
        knownMask = in.getIntOr("Known", 0);
        progress = Math.max(0, in.getIntOr("Progress", 0));
        chemistry = Math.max(0, in.getIntOr("Chemistry", 0));
    }
}
