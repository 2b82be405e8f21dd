/*
 * Queues block edits asked for over the device bus and applies them on server ticks, limited by a
 * token count and paid from the machine's power store. call checks each offset through at and
 * appends an Edit through queue. serverTick takes edits from the front of the queue while both
 * tokens and power last, and counts each placement or break that the level reports as done. The
 * status, placed and broken fields feed both the "status" op and the MachineData readings shown by
 * MatterPrinterMenu. Only the placed and broken counts are written here, beside what the base
 * class saves.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The matter printer: edits the world in a 17-block cube centred on itself, as a computer asks.
 * Each edit (placing a block, or breaking one) is queued and carried out at up to
 * {@link #EDITS_PER_SECOND} a second, each paid from its store: a placement {@link #PLACE_J} J, a
 * break {@link #BREAK_J} J.
 */
public final class MatterPrinterBlockEntity extends RealityMachineBlockEntity {

    /** What the printer is doing. */
    public enum Status { WORKING, READY, NO_POWER }

    /**
     * Integer division gives half = 17 / 2 = 8, so at accepts offsets from -8 to 8 on each axis.
     */
    public static final int SIDE = 17;
    public static final int EDITS_PER_SECOND = 5;
    /**
     * These costs are in joules; serverTick multiplies them by 1000 before spending, so a break
     * takes 10_000 mJ.
     */
    public static final long PLACE_J = 8, BREAK_J = 10;
    /**
     * Drawn through power.run on every tick, even with an empty queue; if it fails, no edit is
     * tried that tick.
     */
    public static final long IDLE_MW = 1_000;
    public static final long CAPACITY_MJ = 30_000_000;
    /**
     * queue() refuses once the size reaches this, so the 512th edit is accepted and the 513th
     * throws.
     */
    public static final int MAX_QUEUE = 512;

    /**
     * A null state means break the block at pos; otherwise it is the state to place there.
     */
    private record Edit(BlockPos pos, @Nullable BlockState state) {}

    private final ArrayDeque<Edit> queue = new ArrayDeque<>();
    private Status status = Status.READY;
    /**
     * These count only edits the level reported as done, not edits taken from the queue.
     */
    private int placed, broken;
    /** Edit tokens, refilled at {@link #EDITS_PER_SECOND} a second, in tenths. */
    private int tokens = EDITS_PER_SECOND * 10;

    /**
     * The order of these slots is the menu's index order: slot 0 is read by
     * RealityReadingsMenu.status(), and the eight entries match MatterPrinterMenu.DATA_COUNT.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000)
            .clamped(() -> power.capacityMillijoules() / 1000)
            .add(queue::size)
            .add(() -> placed)
            .add(() -> broken)
            .flag(power::supplied)
            .add(() -> tokens);

    public MatterPrinterBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.PRINTER_ENTITY.get(), pos, state, new MachinePower(CAPACITY_MJ, 2_000), "matter_printer", "Matter printer");
    }

    public Status status() {
        return status;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // One tenth is added per tick, up to 50, and each edit spends 10. So a full count allows
        // five edits in one tick, and after that one edit every ten ticks.
        tokens = Math.min(EDITS_PER_SECOND * 10, tokens + 1);
        // The idle draw is charged before any edit; on failure the queue is left as it is.
        if (!power.run(IDLE_MW)) {
            status = Status.NO_POWER;
        } else if (queue.isEmpty()) {
            status = Status.READY;
        } else {
            status = Status.WORKING;
            while (!queue.isEmpty() && tokens >= 10) {
                Edit e = queue.peekFirst();
                long cost = (e.state() == null ? BREAK_J : PLACE_J) * 1000;
                // The spend comes before pollFirst, so an edit that cannot be paid for stays at
                // the head and no token is used.
                if (!power.spend(cost)) {
                    status = Status.NO_POWER;
                    break;
                }
                // The edit is removed and its token spent even when the world change below does
                // not happen; only the counters depend on success.
                queue.pollFirst();
                tokens -= 10;
                if (e.state() == null) {
                    if (level.destroyBlock(e.pos(), true)) broken++;
                } else if (level.getBlockState(e.pos()).canBeReplaced()) {
                    if (level.setBlockAndUpdate(e.pos(), e.state())) placed++;
                }
                // Marks the entity dirty after each edit, so the changed counters get saved.
                setChanged();
            }
        }
        // Lit only while WORKING; a power failure inside the loop leaves the lamp off.
        showLit(level, state, status == Status.WORKING);
    }

    /** The world position of field offset (x, y, z); the field is centred on the printer. */
    private BlockPos at(List<Object> args) {
        // Only the first three arguments are read here; "place" takes its block from the fourth.
        if (args.size() < 3) throw new DeviceException("give x, y and z within the field, from -8 to 8");
        int half = SIDE / 2;
        int[] d = new int[3];
        for (int i = 0; i < 3; i++) {
            d[i] = DimensionCreatorRules.number(args.get(i));
            if (d[i] < -half || d[i] > half) throw new DeviceException("the field reaches from -8 to 8");
        }
        // The offset is from the printer, so (0, -1, 0) is the block below it.
        BlockPos pos = worldPosition.offset(d[0], d[1], d[2]);
        // The offset (0, 0, 0) is refused.
        if (pos.equals(worldPosition)) throw new DeviceException("the printer cannot edit itself");
        return pos;
    }

    // ---- device ---------------------------------------------------------------------------------

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What it is doing, the edits queued, placed and broken."),
                OpSpec.of("place", "place(x, y, z, block): queue a block at an offset from the printer."),
                OpSpec.of("break", "break(x, y, z): queue breaking the block at an offset."),
                OpSpec.of("clear", "Drop the queued edits."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // The case labels match the names listed by ops(); any other op throws through noSuchOp.
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = status(status);
                out.put("queued", queue.size());
                out.put("placed", placed);
                out.put("broken", broken);
                yield out;
            }
            case "place" -> {
                BlockPos pos = at(args);
                // Without a fourth argument the reference is empty. Either an id that fails to
                // parse or a lookup that gives air ends in the "no block" error.
                String ref = args.size() > 3 ? String.valueOf(args.get(3)) : "";
                Identifier id = Identifier.tryParse(ref);
                Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getValue(id);
                if (block == Blocks.AIR) throw new DeviceException("no block " + ref);
                // Only the block's default state is queued; the result is the queue's new length.
                yield queue(new Edit(pos, block.defaultBlockState()));
            }
            // Breaks go through the same offset checks as placements.
            case "break" -> queue(new Edit(at(args), null));
            case "clear" -> {
                // Only pending edits are dropped; the placed and broken counts stay.
                queue.clear();
                yield true;
            }
            default -> throw noSuchOp(op);
        };
    }

    /**
     * Returns the size after adding, e.g. 1 for the first edit into an empty queue.
     */
    private int queue(Edit edit) {
        if (queue.size() >= MAX_QUEUE) throw new DeviceException("the printer queues at most " + MAX_QUEUE + " edits");
        queue.addLast(edit);
        return queue.size();
    }

    // ---- menu and saving -------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The server-side menu gets the live readings and the position that stillValid checks.
        return new MatterPrinterMenu(id, inventory, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Placed", placed);
        out.putInt("Broken", broken);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A save without these keys loads as 0.
        placed = in.getIntOr("Placed", 0);
        broken = in.getIntOr("Broken", 0);
    }
}
