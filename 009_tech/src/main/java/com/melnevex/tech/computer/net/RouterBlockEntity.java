/*
 * Runs a router block whose state is set each server tick: it asks the power buffer for a draw
 * based on the switch and kernel load, sets online from the result, then powers and ticks the
 * kernel, syncs desktop viewers and updates the LIT block state. Four NIC ports are built lazily,
 * each reaching the data network grid at the block beside its face, and net wiring sees them only
 * while online. Per-port hardware suffixes are rolled in the constructor, saved as one
 * comma-joined string and restored on load. After a load the built ports are dropped so they
 * rebuild with the loaded ids.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.DesktopViewers;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.rack.ConsoleTarget;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A router: a small machine with its own kernel and four NIC ports, each on
 * the data network of the face it opens toward, with a random hardware id
 * per port. Fixed clock and RAM, power from below.
 */
public final class RouterBlockEntity extends BlockEntity implements Machine, ConsoleTarget, NetHost, MachinePowerInfo {
    /**
     * Sizes the hw and ports arrays and bounds every port loop; face() maps indexes 0 to 2
     * explicitly and sends any other index to UP.
     */
    public static final int PORTS = 4;
    public static final int CLOCK_HZ = 1_000_000;
    public static final int RAM_BYTES = 64 * 1024;
    public static final int FLASH_BYTES = 16_000;
    /** Base draw while switched on; the busy draw scales with kernel load. */
    public static final long IDLE_MILLIWATTS = 3_000;
    /**
     * With a kernel load of 0.5, serverTick asks for 3000 + round(2000 * 0.5) = 4000 milliwatts.
     */
    public static final long BUSY_MILLIWATTS = 2_000;

    /**
     * One buffer backs both the tick's draw and every power readout below; cables reach it only
     * from the DOWN side, through powerTerminal.
     */
    private final MachinePower power = new MachinePower(24_000, 500);
    private final Kernel kernel = new Kernel(this);
    private final DesktopViewers viewers = new DesktopViewers();
    /** 24-bit hardware suffixes, rolled once and kept. */
    private final String[] hw = new String[PORTS];
    /**
     * Null entries mean not built yet; port(i) fills them on first use and loadAdditional resets
     * them all to null.
     */
    private final Nic[] ports = new Nic[PORTS];
    /** The router's internal flash storage. */
    private DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);
    /** The master power switch. */
    private boolean switchOn = true;
    /** Powered and switched on this tick -- derived, not saved. */
    private boolean online;

    /** Screen state: switch, supply and online flags. */
    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int index) {
            // Indexes match getCount's 3; any other index reads 0.
            return switch (index) {
                case 0 -> switchOn ? 1 : 0;
                case 1 -> power.supplied() ? 1 : 0;
                case 2 -> online ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public RouterBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.ROUTER_ENTITY.get(), pos, state);
        for (int i = 0; i < PORTS; i++) {
            // Each port gets its own id here; loadAdditional overwrites it with a saved id of the
            // right length.
            hw[i] = freshHw();
        }
    }

    private static String freshHw() {
        // The bound gives 0 to 0xffffff, padded to six lower-case hex digits, so 255 becomes
        // 0000ff; loadAdditional only accepts saved entries of length 6.
        return String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1_000_000));
    }

    /**
     * The face port {@code i} opens to: the back, then the clockwise and
     * counter-clockwise sides of the facing the block carries, then the top.
     */
    public Direction face(int port) {
        // FACING is read from the current block state on every call, so port faces follow the
        // block's rotation.
        Direction front = getBlockState().getValue(RouterBlock.FACING);
        return switch (port) {
            case 0 -> front.getOpposite();
            case 1 -> front.getClockWise();
            case 2 -> front.getCounterClockWise();
            // Any index outside 0 to 2 lands on the top face.
            default -> Direction.UP; // port 3
        };
    }

    private Nic port(int i) {
        if (ports[i] == null) {
            // The Nic gets suppliers rather than values: the level is null off the server, and the
            // grid beside the face is looked up each time the supplier runs, not cached.
            ports[i] = new Nic(hw[i], true, () ->
                    level instanceof ServerLevel s ? s : null,
                    () -> {
                        if (level instanceof ServerLevel s) {
                            Grid grid = DataNetwork.at(s, worldPosition.relative(face(i)));
                            // No grid next to the face gives an empty list rather than null.
                            return grid == null ? List.of() : List.of(grid);
                        }
                        return List.of();
                    });
        }
        return ports[i];
    }

    /** Switched on and paid for: the idle draw plus load-scaled busy draw. */
    public void serverTick(ServerLevel level) {
        // Switched off draws nothing.
        long want = switchOn ? IDLE_MILLIWATTS + Math.round(BUSY_MILLIWATTS
                * (kernel.state() == Kernel.State.OFF ? 0 : kernel.load())) : 0;
        boolean paid = power.run(want);
        // want is 0 when switched off, so the router goes offline even if run reports success.
        boolean now = switchOn && paid && want > 0;
        online = now;
        // The kernel learns its power state every tick; tick and serviceDevices run only while
        // online.
        kernel.setPowered(now);
        if (now) {
            kernel.tick();
            kernel.serviceDevices();
        }
        // Viewers sync every tick, online or not.
        viewers.sync(level, this);
        boolean lit = now;
        BlockState state = getBlockState();
        // The block is rewritten only when LIT actually changes, since UPDATE_ALL notifies
        // neighbours and clients.
        if (state.getValue(RouterBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(RouterBlock.LIT, lit), Block.UPDATE_ALL);
        }
        // Marks the entity dirty once every 20 game ticks so the power state gets saved without
        // dirtying it each tick.
        if (level.getGameTime() % 20 == 0) {
            setChanged();
        }
    }

    // ==== Power ==============================================================

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Only the bottom face connects to power; any other side, or null, gets nothing.
        return side == Direction.DOWN ? power : null;
    }

    // ==== Net wire ===========================================================

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // While offline, wiring sees no NICs on any face.
        if (!online) {
            return List.of();
        }
        // A given face usually matches one port; a null face collects all four.
        List<Nic> out = new ArrayList<>(1);
        for (int i = 0; i < PORTS; i++) {
            if (face == null || face(i) == face) {
                out.add(port(i));
            }
        }
        return out;
    }

    @Override
    public List<Nic> nics() {
        // Unlike nics(face), this lists every port even when offline, building any not yet made.
        List<Nic> out = new ArrayList<>(PORTS);
        for (int i = 0; i < PORTS; i++) {
            out.add(port(i));
        }
        return out;
    }

    /** Port tx budget per tick. */
    @Override
    public int netSendsPerTick() {
        return 256;
    }

    // ==== Machine ============================================================

    @Override
    public String kind() {
        return "router";
    }

    @Override
    public String setCompany(UUID player, String name) {
        // Companies returns null here when the level is not a server level.
        return Companies.setFrom(level, player, name);
    }

    @Override
    public String companyOf(UUID player) {
        return Companies.getFrom(level, player);
    }

    @Override
    public int clockHz() {
        return CLOCK_HZ;
    }

    @Override
    public int ramBytes() {
        return RAM_BYTES;
    }

    @Override
    public DiskFilesystem internal() {
        return flash;
    }

    @Override
    public void setInternal(DiskFilesystem fs) {
        flash = fs;
        setChanged();
    }

    @Override
    public int bays() {
        // No removable media: zero bays, so media reads null, setMedia does nothing and mediaKind
        // is empty.
        return 0;
    }

    @Override
    public @Nullable DiskFilesystem media(int bay) {
        return null;
    }

    @Override
    public void setMedia(int bay, @Nullable DiskFilesystem fs) {
    }

    @Override
    public String mediaKind(int bay) {
        return "";
    }

    /** The overworld clock, 0 without a level. */
    @Override
    public long dayTime() {
        return level == null ? 0 : level.getOverworldClockTime();
    }

    // ==== ConsoleTarget ======================================================

    @Override
    public double watts() {
        // Milliwatts to watts, for example 4000 becomes 4.0.
        return power.powerMilliwatts() / 1000.0;
    }

    @Override
    public boolean supplied() {
        return power.supplied();
    }

    @Override
    public void switchOff() {
        switchOn = false;
        setChanged();
    }

    @Override
    public String name() {
        String fallback = Component.translatable("block.melnevex_tech.router").getString();
        // The translated block name is used when there is no server level or no stored name.
        return level instanceof ServerLevel s ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
    }

    @Override
    public DesktopViewers viewers() {
        return viewers;
    }

    @Override
    public Kernel kernel() {
        return kernel;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public ContainerData screenData() {
        return screenData;
    }

    @Override
    public Container driveBays() {
        // A new empty container on each call, matching the zero bays.
        return new SimpleContainer(0);
    }

    @Override
    public void toggleMasterPower() {
        switchOn = !switchOn;
        setChanged();
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input is dropped while offline.
        if (!online) {
            return;
        }
        // The sender is noted as operator before the event reaches the kernel, and viewers are
        // resynced at once rather than on the next tick.
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        if (player.level() instanceof ServerLevel server) {
            viewers.sync(server, this);
        }
    }

    /** The router has no menu to keep open. */
    @Override
    public boolean stillValid(Player player) {
        return false;
    }

    @Override
    public int supplyMillivolts() {
        return power.supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return power.currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return power.powerMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return power.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return power.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return power.powerStatus();
    }

    /** Port addresses as "1: addr  2: -", "-" for a port without one. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < PORTS; i++) {
            if (i > 0) {
                out.append("  ");
            }
            String address = port(i).address();
            // Ports print 1-based; with only port 2 addressed the text is "1: -  2: addr  3: -  4:
            // -". Calling port(i) here builds any port not yet made.
            out.append(i + 1).append(": ").append(address.isEmpty() ? "-" : address);
        }
        return out.toString();
    }

    // ==== Persistence ========================================================

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putBoolean("SwitchOn", switchOn);
        // The four ids are joined as "a,b,c,d", which loadAdditional splits on commas.
        out.putString("Ports", String.join(",", hw));
        flash.save(out, "Flash");
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // Defaults to on, matching the field's initial value.
        switchOn = in.getBooleanOr("SwitchOn", true);
        // A missing key splits into one empty string, which fails the length check below, so the
        // constructor's ids stay.
        String[] saved = in.getStringOr("Ports", "").split(",");
        for (int i = 0; i < PORTS && i < saved.length; i++) {
            // Entries of any other length are skipped, keeping the random id rolled in the
            // constructor.
            if (saved[i].length() == 6) {
                hw[i] = saved[i];
            }
        }
        // Ports rebuild lazily from the loaded hw ids.
        Arrays.fill(ports, null);
        // Flash is replaced as a whole by the loaded filesystem, capped at FLASH_BYTES.
        flash = DiskFilesystem.load(in, "Flash", FLASH_BYTES);
    }
}
