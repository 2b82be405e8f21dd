package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.electricity.ElectricSupply;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A hosted router: a small machine with its own kernel and four network ports, each on the data
 * network of the face it opens toward (the back, the two sides, the top), with a hardware id per
 * port rolled once and kept. Fixed clock and RAM, power from below through its buffer. The logic
 * is the standalone router's (009's RouterBlockEntity); here it lives in the registry so the router
 * keeps routing while its chunk is unloaded.
 */
public final class HostedRouter extends Hosted {
    public static final int PORTS = 4;
    public static final int CLOCK_HZ = 1_000_000;
    public static final int RAM_BYTES = 64 * 1024;
    public static final int FLASH_BYTES = 16_000;
    /** Base draw while switched on; the busy draw scales with kernel load. */
    public static final long IDLE_MILLIWATTS = 3_000;
    /**
     * Added in proportion to kernel load: a fully busy router draws 5,000 mW.
     */
    public static final long BUSY_MILLIWATTS = 2_000;

    final MachinePower power = new MachinePower(24_000, 500);
    /** 24-bit hardware suffixes, rolled once and kept. */
    private final String[] hw = new String[PORTS];
    private final @Nullable Nic[] ports = new Nic[PORTS];
    /** Saved port states, held until each port is made. */
    private final @Nullable ValueInput[] pendingPorts = new ValueInput[PORTS];
    DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);
    boolean switchOn = true;
    /** Powered and switched on this tick: derived, not saved. */
    private boolean online;
    private @Nullable Kernel kernel;
    private boolean savedSeeded;
    private long savedRandom;

    final RouterMachine machine = new RouterMachine();
    public final ViewerGate viewers = new ViewerGate();

    public HostedRouter() {
        // nextInt(0x1_000_000) stays within 24 bits, so "%06x" always yields six hex digits, which
        // is the length load accepts.
        for (int i = 0; i < PORTS; i++) hw[i] = String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1_000_000));
    }

    @Override
    String kind() {
        return "router";
    }

    public Kernel kernel() {
        // Built on first use from the seed and random state kept by the last partial load, so the
        // kernel's randomness carries over.
        if (kernel == null) use(Images.cold(machine, savedSeeded, savedRandom));
        return kernel;
    }

    private void use(Kernel k) {
        kernel = k;
        // A ring from the kernel wakes the router.
        k.onRing(this::wake);
    }

    public Machine machine() {
        return machine;
    }

    public MachinePower power() {
        return power;
    }

    public boolean online() {
        return online;
    }

    public boolean switchOn() {
        return switchOn;
    }

    public void toggleSwitch() {
        switchOn = !switchOn;
        touch();
        wake();
    }

    /** The face port {@code i} opens to: the back, the clockwise side, the counter-clockwise side, the top. */
    public Direction face(int port) {
        // Facing north: port 0 opens south, port 1 east, port 2 west, port 3 up.
        return switch (port) {
            case 0 -> facing.getOpposite();
            case 1 -> facing.getClockWise();
            case 2 -> facing.getCounterClockWise();
            default -> Direction.UP;
        };
    }

    /** The current facing: the block's while it stands, the saved one otherwise. */
    private Direction front() {
        // While the block stands, its facing overwrites the kept one, so rotations of the block
        // reach the ports.
        if (view != null && view.getBlockState().hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            facing = view.getBlockState().getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        }
        return facing;
    }

    private BlockPos at() {
        return view != null ? view.getBlockPos() : pos;
    }

    /** Built on first use; the segment supplier follows the router's face and the loaded cable. */
    private Nic port(int i) {
        Nic p = ports[i];
        if (p == null) {
            // The supplier yields nothing without a level, the EDGE segment when the neighbour is
            // unloaded, and nothing when no data grid lies there.
            p = new Nic(hw[i], true, this::level, () -> {
                ServerLevel level = level();
                if (level == null) return List.of();
                // Refreshes the facing before face(i) is read.
                front();
                BlockPos next = at().relative(face(i));
                if (!level.isLoaded(next)) return List.of(NetFabric.EDGE);
                Grid grid = DataNetwork.at(level, next);
                return grid == null ? List.of() : List.of(grid);
            }).own(key + "/port" + (i + 1), owner, registry == null ? null : registry.links());
            // The saved state is applied once and then dropped.
            if (pendingPorts[i] != null) {
                p.load(pendingPorts[i]);
                pendingPorts[i] = null;
            }
            ports[i] = p;
        }
        return p;
    }

    /** The ports opening toward {@code face}, or every port for null; none while offline. */
    public List<Nic> ports(@Nullable Direction face) {
        // Offline, the router offers no ports to any face.
        if (!online) return List.of();
        front();
        // Sized for one, since each face matches at most one port.
        List<Nic> out = new ArrayList<>(1);
        for (int i = 0; i < PORTS; i++) if (face == null || face(i) == face) out.add(port(i));
        return out;
    }

    /**
     * Counts as attached only while loaded. An arriving packet wakes the router and, if one has
     * been built, its kernel.
     */
    private final Nic.Owner owner = new Nic.Owner() {
        @Override public boolean attached() { return loaded(); }
        @Override public boolean online() { return online; }
        @Override public void arriving(Nic card) {
            wake();
            if (kernel != null) kernel.wake();
        }
    };

    /** Switched on and paid for: the idle draw plus load-scaled busy draw. */
    @Override
    void step() {
        // Only while unloaded does the router draw from the registry's feed.
        if (!loaded() && registry != null) {
            ElectricSupply fed = registry.feed(this);
            if (fed != null) power.acceptElectricity(fed);
        }
        Kernel k = kernel();
        k.quietSeconds(!loaded());
        // Load 0.5 asks 3,000 + 1,000 = 4,000 mW; an OFF kernel adds nothing, and switched off
        // asks for nothing.
        long want = switchOn ? IDLE_MILLIWATTS + Math.round(BUSY_MILLIWATTS
                * (k.state() == Kernel.State.OFF ? 0 : k.load())) : 0;
        boolean paid = power.run(want);
        // Needs want above zero, so a switched-off router is offline even if a zero draw is paid.
        online = switchOn && paid && want > 0;
        // The kernel learns its power state before it ticks.
        k.setPowered(online);
        if (online) {
            k.tick();
            k.serviceDevices();
        }
    }

    /** How many ticks its stored energy can pay for at the busy rate: 20 ticks a second. */
    private long affordable() {
        // 25,000 mJ stored pays for 25,000 × 20 / 5,000 = 100 ticks.
        return power.storedMillijoules() * 20 / (IDLE_MILLIWATTS + BUSY_MILLIWATTS);
    }

    /** One tick while the router is fed, supplied or switched off with a running kernel; asleep
     *  until woken when dark with nothing stored; up to its kernel's next wake otherwise. */
    @Override
    long idleSpan() {
        if (registry != null && registry.feeding()) return 1;
        if (power.supplied()) return 1;
        Kernel k = kernel();
        // Below one tick of idle draw (150 mJ) or switched off: a stopped kernel sleeps until
        // woken, a running one steps each tick to wind down.
        if (!switchOn || power.storedMillijoules() * 20 < IDLE_MILLIWATTS) {
            return k.state() == Kernel.State.OFF ? FOREVER : 1;
        }
        if (k.state() != Kernel.State.RUNNING) return 1;
        // Any packet waiting on a built port forces stepping every tick.
        for (Nic p : ports) if (p != null && p.waiting() > 0) return 1;
        long span = k.idleUntil() - k.ticks();
        // At least one tick, at most until the kernel's next wake or the end of affordable energy.
        return Math.max(1, Math.min(span, affordable()));
    }

    @Override
    long skip(long n) {
        if (registry != null && registry.feeding()) return 0;
        if (power.supplied()) return 0;
        Kernel k = kernel();
        if (!switchOn || power.storedMillijoules() * 20 < IDLE_MILLIWATTS) {
            return k.state() == Kernel.State.OFF ? n : 0;
        }
        if (k.state() != Kernel.State.RUNNING) return 0;
        for (Nic p : ports) if (p != null && p.waiting() > 0) return 0;
        long m = Math.min(n, affordable());
        long done = k.skipQuiet(m);
        // Skipped ticks are paid at the idle rate only, one payment per tick.
        for (long i = 0; i < done; i++) power.run(IDLE_MILLIWATTS);
        return done;
    }

    @Override
    void attachView(BlockEntity be) {
        view = be;
        // Reads the facing from the new block.
        front();
        be.setChanged();
    }

    @Override
    void detachView() {
        // Reads the facing while the view is still there, so the kept facing matches the block
        // that left.
        front();
        view = null;
    }

    @Override
    void joined() {
        // Ports are made again with the registry's links.
        Arrays.fill(ports, null);
    }

    @Override
    void destroy() {
        if (kernel != null) kernel.setPowered(false);
        for (int i = 0; i < PORTS; i++) {
            // Links forget each port before it is dropped.
            if (ports[i] != null && registry != null) registry.links().forget(ports[i]);
            ports[i] = null;
        }
        online = false;
    }

    @Override
    List<Nic> cards() {
        List<Nic> out = new ArrayList<>(PORTS);
        for (Nic p : ports) if (p != null) out.add(p);
        return out;
    }

    @Override
    List<Kernel> kernels() {
        return List.of(kernel());
    }

    @Override
    void save(ValueOutput out, boolean full) {
        power.save(out);
        out.putBoolean("SwitchOn", switchOn);
        // Joined by commas; load splits on them again.
        out.putString("Ports", String.join(",", hw));
        flash.save(out, "Flash");
        if (!full) {
            // Takes the live kernel's values if it exists, else the ones carried from the last
            // load, so saving before first use loses nothing.
            out.putBoolean("Seeded", kernel != null ? kernel.seeded() : savedSeeded);
            out.putLong("Random", kernel != null ? kernel.randomState() : savedRandom);
            saveStamp(out);
            return;
        }
        saveWhere(out);
        out.putLong("Incarnation", incarnation);
        for (int i = 0; i < PORTS; i++) if (ports[i] != null) ports[i].save(out.child("Port" + (i + 1)));
        // Builds a kernel if none exists yet, so a full save always carries an image.
        Images.save(out, "", kernel(), key);
    }

    @Override
    void load(ValueInput in, boolean full) {
        power.load(in);
        switchOn = in.getBooleanOr("SwitchOn", true);
        String[] saved = in.getStringOr("Ports", "").split(",");
        // Only six-character entries replace the rolled ids; a short or missing list leaves the
        // rest random.
        for (int i = 0; i < PORTS && i < saved.length; i++) if (saved[i].length() == 6) hw[i] = saved[i];
        // Ports are dropped so they are rebuilt with the loaded ids.
        Arrays.fill(ports, null);
        flash = DiskFilesystem.load(in, "Flash", FLASH_BYTES);
        if (!full) {
            savedSeeded = in.getBooleanOr("Seeded", false);
            savedRandom = in.getLongOr("Random", 0);
            loadStamp(in);
            return;
        }
        loadWhere(in);
        incarnation = in.getLongOr("Incarnation", 0L);
        for (int i = 0; i < PORTS; i++) {
            int n = i;
            // Each port state waits here until port(i) builds that port.
            in.child("Port" + (i + 1)).ifPresent(p -> pendingPorts[n] = p);
        }
        // A full load replaces the kernel with the restored image.
        use(Images.restore(in, "", machine, key));
    }

    private @Nullable Level anyLevel() {
        if (view != null && view.getLevel() != null) return view.getLevel();
        // Without a standing block, the registry's overworld answers; without either, null.
        return registry == null ? null : registry.overworld();
    }

    /** The router as its kernel sees it. */
    public final class RouterMachine implements Machine {
        @Override public DiskFilesystem internal() { return flash; }

        @Override
        public void setInternal(DiskFilesystem fs) {
            flash = fs;
            touch();
        }

        @Override public int bays() { return 0; }
        @Override public @Nullable DiskFilesystem media(int bay) { return null; }
        @Override public void setMedia(int bay, @Nullable DiskFilesystem fs) {}
        @Override public String mediaKind(int bay) { return ""; }

        @Override
        public long dayTime() {
            if (registry != null) return registry.dayTime();
            // With no registry and no level the day time is 0.
            return view != null && view.getLevel() != null ? view.getLevel().getOverworldClockTime() : 0;
        }

        /**
         * Milliwatts to watts.
         */
        @Override public double watts() { return power.powerMilliwatts() / 1000.0; }
        @Override public long storedMillijoules() { return power.storedMillijoules(); }
        @Override public long capacityMillijoules() { return power.capacityMillijoules(); }
        @Override public boolean supplied() { return power.supplied(); }

        @Override
        public void switchOff() {
            switchOn = false;
            touch();
        }

        @Override public int clockHz() { return CLOCK_HZ; }
        @Override public int ramBytes() { return RAM_BYTES; }
        @Override public String kind() { return "router"; }
        /** The router's send budget per tick, the same for every port. */
        @Override public int netSendsPerTick() { return 256; }

        @Override
        public String setCompany(UUID player, String name) {
            // Company reads and writes are serialized on the shared kernel pool's lock.
            synchronized (KernelPool.SHARED) {
                return Companies.setFrom(anyLevel(), player, name);
            }
        }

        @Override
        public String companyOf(UUID player) {
            synchronized (KernelPool.SHARED) {
                return Companies.getFrom(anyLevel(), player);
            }
        }

        /** All four ports, online or not. */
        @Override
        public List<Nic> nics() {
            // Builds all four ports, even offline, unlike ports(face).
            front();
            List<Nic> out = new ArrayList<>(PORTS);
            for (int i = 0; i < PORTS; i++) out.add(port(i));
            return out;
        }

        @Override
        public Machine.@Nullable Place place() {
            ServerLevel level = level();
            return level == null ? null : new Machine.Place(level, at());
        }

        @Override
        public String machineKey() {
            // An empty key falls back to "router".
            return key.isEmpty() ? "router" : key;
        }
    }
}
