package com.melnevex.tech.reality;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The doorway engine. It spends the stored charge two ways: opening the way, and holding it
 * open. Both come out of the same battery.
 */
public final class GatewayBlockEntity extends BlockEntity implements MenuProvider, Device {

    /** What it costs to open, in joules. */
    public static final long OPEN_J = 10_000L;
    /** What it costs to hold it open, in millijoules per second: 12 W. */
    public static final long HOLD_MW = 12_000L;
    /** The battery: 20,000 J of stored energy. */
    public static final long CAPACITY_MJ = 20_000_000L;
    /** What the battery charges at, in milliamps. */
    public static final int CHARGE_MA = 4_000;
    /** How long it holds the way open on an empty battery before it gives up (10 s). */
    public static final int GRACE_TICKS = 200;
    /** How long before it tries to open a doorway that came back blocked (5 s). */
    public static final int RETRY_TICKS = 100;

    /** What the gateway is doing, in words a display can print. */
    public enum Status { NO_FRAME, IDLE, OPENING, OPEN, NO_POWER, BLOCKED }

    /**
     * Charge and holding costs come out of this one store: a doorway that was just opened leaves
     * 10,000 J of the 20,000 J capacity to pay its upkeep.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, CHARGE_MA);

    private @Nullable Identifier target;
    private @Nullable Identifier doorway;
    private String targetName = "";
    private String problem = "";
    private Status status = Status.IDLE;
    private boolean frame = true;
    /**
     * Consecutive ticks the holding cost went unpaid, and reset to zero whenever a tick is paid or
     * a doorway opens.
     */
    private int unpaid;
    private long ticks;
    /**
     * Tick count before which a BLOCKED gateway will not try again; it is only honoured while
     * problem is non-empty.
     */
    private long retryAt;
    /** Who this is in the address book. */
    private String deviceId = DeviceIds.fresh();

    /**
     * Bit flags from Reach.bits, refreshed once a second and shown in the menu's SETUP slot.
     */
    private int setup;

    /**
     * Slot order here must match the index constants in GatewayMenu. Energy is sent in whole
     * joules and power in tenths of a watt, so both fit a data slot.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000)
            .clamped(() -> CAPACITY_MJ / 1000)
            .flag(power::supplied)
            .flag(() -> frame)
            .flag(() -> doorway != null)
            .clamped(() -> power.powerMilliwatts() / 100)
            .flag(() -> target != null)
            .add(() -> setup);

    public GatewayBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.GATEWAY_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    public String targetName() {
        return targetName;
    }

    public boolean isOpen() {
        return doorway != null;
    }

    private Direction facing() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    // ---- The cycle -------------------------------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state) {
        // Only this tick counter drives the once-a-second checks, shimmer timing and retry
        // deadlines. It is not saved, so it starts again from zero after a load.
        ticks++;

        // The frame scan and the setup scan run on ticks 1, 21, 41 and so on, not every tick. A
        // broken frame can therefore take up to 20 ticks to be noticed.
        if (ticks % 20 == 1) {
            frame = frameIntact(level);
            setup = Reach.bits(frame, power.supplied(),
                    Reach.any(Reach.byData(level, worldPosition),
                            TerminalBlockEntity.class, ServerRackBlockEntity.class),
                    target != null);
        }

        if (!frame) {
            power.run(0);
            close(level);
            status = Status.NO_FRAME;
        } else if (target == null) {
            // Nothing to go to; it does not even draw holding power.
            power.run(0);
            close(level);
            status = Status.IDLE;
        } else if (doorway == null) {
            // No holding cost is drawn while there is no doorway. The battery only charges until
            // it reaches the opening cost.
            power.run(0);
            // Once open() fails, the same failure is reported until retryAt. After that the next
            // tick tries to open again.
            if (!problem.isEmpty() && ticks < retryAt) {
                status = Status.BLOCKED;
            } else if (power.storedMillijoules() >= OPEN_J * 1000) {
                open(level);
            } else {
                status = Status.OPENING;
            }
        } else if (power.run(HOLD_MW)) {
            unpaid = 0;
            status = Status.OPEN;
            if (ticks % 40 == 0) {
                shimmer(level);
            }
        } else {
            unpaid++;
            status = Status.NO_POWER;
            // The doorway only closes once more than 200 ticks have gone unpaid and the target
            // level has no players. While someone is across, it stays open, unpaid, for as long as
            // that lasts.
            if (unpaid > GRACE_TICKS && nobodyAcross(level)) {
                // Broke, and nobody is waiting on the far side: let it go.
                close(level);
            }
        }

        // The model lights when there is a doorway.
        boolean lit = doorway != null;
        // The block state is only written when the lit flag changes, so there is no block update
        // on every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    private boolean frameIntact(Level level) {
        Direction.Axis axis = facing().getAxis();
        for (BlockPos cell : GatewayGeometry.frame(worldPosition, facing())) {
            BlockState there = level.getBlockState(cell);
            // Every frame cell must be a GatewayFrameBlock on the heart's own axis. A frame block
            // turned for a different arch does not count.
            if (!(there.getBlock() instanceof GatewayFrameBlock) || there.getValue(GatewayFrameBlock.AXIS) != axis) {
                return false;
            }
        }
        return true;
    }

    private boolean nobodyAcross(ServerLevel level) {
        if (target == null) {
            return true;
        }
        // A target whose level is not loaded counts as empty, so that alone allows the doorway to
        // close.
        ServerLevel far = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, target));
        return far == null || far.players().isEmpty();
    }

    private void open(ServerLevel level) {
        var maker = WorldMaker.get();
        if (maker.isEmpty()) {
            // It can still be built and aimed, but nothing opens.
            block("no world maker is installed (Hard Hoof Portals is missing)");
            return;
        }
        WorldMaker.Result<WorldMaker.Doorway> result = maker.get().openDoorway(
                level, GatewayGeometry.openingBottom(worldPosition), facing(),
                GatewayGeometry.OPENING_W, GatewayGeometry.OPENING_H,
                target, GatewayFrameBlock.facing(facing()));
        if (!result.ok()) {
            block(result.problem());
            return;
        }
        // The cost is only spent after the world maker reports success, so a failed attempt costs
        // no charge.
        power.spend(OPEN_J * 1000);
        // The identifier is what is kept. close() hands it back to the world maker, and it is
        // saved across loads.
        doorway = result.value().orElseThrow().here();
        problem = "";
        unpaid = 0;
        status = Status.OPEN;
        level.playSound(null, worldPosition.above(2), SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.5f, 1.6f);
        setChanged();
    }

    private void block(String why) {
        problem = why;
        // Schedules the next attempt RETRY_TICKS (100) ticks from now.
        retryAt = ticks + RETRY_TICKS;
        status = Status.BLOCKED;
        setChanged();
    }

    private void close(ServerLevel level) {
        if (doorway == null) {
            return;
        }
        Identifier here = doorway;
        // If no world maker is present any more, the doorway is only forgotten here and nothing is
        // asked to close it.
        WorldMaker.get().ifPresent(m -> m.closeDoorway(level.getServer(), here));
        doorway = null;
        setChanged();
    }

    private void shimmer(ServerLevel level) {
        // A soft shimmer in the middle of the arch, so the open port reads from across a
        // yard. Visual only.
        Direction across = facing().getClockWise();
        for (int i = 0; i < 6; i++) {
            BlockPos cell = worldPosition.relative(across, level.getRandom().nextInt(3) - 1)
                    .above(1 + level.getRandom().nextInt(3));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                    cell.getX() + level.getRandom().nextDouble(),
                    cell.getY() + level.getRandom().nextDouble(),
                    cell.getZ() + level.getRandom().nextDouble(), 1, 0, 0.02, 0, 0.01);
        }
    }

    // ---- Choosing where to go ---------------------------------------------------------------

    public void aim(ServerLevel level, WorldMaker.World world) {
        // Aiming at the world that is already open does nothing. Aiming at it while it is closed
        // still clears the problem and the retry deadline, so it tries again at once.
        if (world.id().equals(target) && doorway != null) {
            return;
        }
        close(level);
        target = world.id();
        // The display name is the id's path only; the namespace is dropped.
        targetName = world.id().getPath();
        problem = "";
        retryAt = 0;
        setChanged();
    }

    /** Close and forget the target world. */
    public void release(ServerLevel level) {
        close(level);
        target = null;
        targetName = "";
        problem = "";
        setChanged();
    }

    /**
     * Resolve {@code which} to a world from {@code worlds}. By its number in {@code gate list},
     * by the id it shows, or by its name: the number is the short way that {@code gate list}
     * already offers, and is not a second address format.
     */
    private static WorldMaker.@Nullable World find(List<WorldMaker.World> worlds, Object which) {
        if (which instanceof Number n) {
            // Numbers count from 1 and are rounded, so 2.0 from a terminal selects index 1. Zero,
            // negatives and numbers past the end give null.
            int i = (int) Math.round(n.doubleValue()) - 1;
            return i >= 0 && i < worlds.size() ? worlds.get(i) : null;
        }
        String text = String.valueOf(which).trim();
        try {
            // A numeric string such as "3" goes down the same path as the number 3, so no world
            // can be selected by a purely numeric path.
            return find(worlds, Integer.parseInt(text));
        } catch (NumberFormatException notANumber) {
            // Not a number: an id, or its readable name. Exact matches only.
        }
        for (WorldMaker.World w : worlds) {
            if (w.id().toString().equals(text) || w.id().getPath().equalsIgnoreCase(text)) {
                return w;
            }
        }
        // Then the stem without its trailing _N, so the name shown on the list also works:
        // "outpost_3" -> "outpost". Exact matches are tried first, so a name that is also a
        // world's own leaf name still wins.
        for (WorldMaker.World w : worlds) {
            String path = w.id().getPath();
            int cut = path.lastIndexOf('_');
            // cut > 0 means a name that starts with '_' is never trimmed down to an empty stem.
            // When several worlds share a stem, the first one in list order wins.
            if (cut > 0 && path.substring(0, cut).equalsIgnoreCase(text)) {
                return w;
            }
        }
        return null;
    }

    // ---- Devices and terminals --------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "gateway", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the gateway is not in a world");
        }
        String set = NetworkNames.set(server, worldPosition, name);
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "{status, problem, world, world_id, open, frame, watts, stored_j, open_j, hold_w}"),
                OpSpec.of("worlds", "Every made world it can open to: [{n, id, name, size, terrain, climate, ocean, open}]."),
                OpSpec.of("open", "Leads the doorway to a made world, by number, name or id. It opens when charged.", "world"),
                OpSpec.of("close", "Closes the doorway and forgets the world."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> report();
            case "worlds" -> {
                List<WorldMaker.World> worlds = worlds();
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < worlds.size(); i++) {
                    WorldMaker.World w = worlds.get(i);
                    Map<String, Object> m = new LinkedHashMap<>();
                    // The number is the short address for gate open.
                    m.put("n", (double) (i + 1));
                    m.put("id", w.id().toString());
                    m.put("name", w.id().getPath());
                    m.put("size", (double) w.size());
                    m.put("terrain", w.terrain());
                    m.put("climate", w.climate());
                    m.put("ocean", (double) w.ocean());
                    m.put("open", w.id().equals(target));
                    out.add(m);
                }
                yield out;
            }
            case "open" -> {
                if (args.isEmpty()) {
                    throw new DeviceException("open needs a world: its number from gate list, or its name");
                }
                WorldMaker.World w = find(worlds(), args.getFirst());
                if (w == null) {
                    throw new DeviceException("there is no made world '" + args.getFirst() + "'; gate list shows them");
                }
                aim(server(), w);
                yield report();
            }
            case "close" -> {
                release(server());
                yield report();
            }
            // Missing arguments become an empty name, and the decision about that is left to
            // NetworkNames.set. When it returns null, the current label is reported instead.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the gateway has no operation '" + op + "'");
        };
    }

    private ServerLevel server() {
        if (level instanceof ServerLevel server) {
            return server;
        }
        throw new DeviceException("the gateway is not in a world");
    }

    private List<WorldMaker.World> worlds() {
        WorldMaker maker = WorldMaker.get()
                .orElseThrow(() -> new DeviceException("no world maker is installed"));
        return maker.worlds(server().getServer());
    }

    private Map<String, Object> report() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status.name().toLowerCase(Locale.ROOT));
        m.put("problem", problem);
        m.put("world", target == null ? null : targetName);
        m.put("world_id", target == null ? null : target.toString());
        m.put("open", doorway != null);
        m.put("frame", frame);
        // Milliwatts and millijoules are converted to watts and joules for display, e.g. 12,000 mW
        // shows as 12.0.
        m.put("watts", power.powerMilliwatts() / 1000.0);
        m.put("stored_j", power.storedMillijoules() / 1000.0);
        m.put("open_j", (double) OPEN_J);
        m.put("hold_w", HOLD_MW / 1000.0);
        return m;
    }

    /** Only the bottom and the back take a cable. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // A null side gets no terminal.
        return side == Direction.DOWN || side == facing().getOpposite() ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The target name is only sent when the menu opens; it does not update while the menu is
        // open.
        return new GatewayMenu(id, data, worldPosition, targetName, inv.player.level());
    }

    /**
     * Runs as the block leaves, whatever took it out. The doorway is closed first, so it is
     * never left open without its gateway.
     */
    @Override
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Only a server level has a doorway to close, so this does nothing on a client.
        if (level instanceof ServerLevel server) {
            close(server);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        // target and target_name are written as a pair, and an absent target is simply not
        // written. On load this makes a missing key read back as no target.
        if (target != null) {
            out.putString("target", target.toString());
            out.putString("target_name", targetName);
        }
        if (doorway != null) {
            out.putString("doorway", doorway.toString());
        }
        out.putString("problem", problem);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // An id that does not parse loads as no target, in the same way as a missing key.
        target = in.getString("target").map(Identifier::tryParse).orElse(null);
        targetName = in.getStringOr("target_name", "");
        doorway = in.getString("doorway").map(Identifier::tryParse).orElse(null);
        problem = in.getStringOr("problem", "");
        deviceId = DeviceIds.load(in, deviceId);
    }
}
