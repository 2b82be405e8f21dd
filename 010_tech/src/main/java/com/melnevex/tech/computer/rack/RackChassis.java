package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.WorldProbe;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OfflineDevice;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.host.DeviceMemory;
import com.melnevex.tech.computer.host.KernelPool;
import com.melnevex.tech.computer.host.ViewerGate;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.volt.VoltException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/**
 * One chassis in a server rack bay, run off the rack's shared power.
 *
 * <p>It is a {@link Machine}, so the same {@link Kernel} that runs any computer
 * runs this. The item in the bay holds its files and fitted parts; the rack
 * supplies power, position and network access.
 */
public final class RackChassis implements Machine, ConsoleTarget {
    private final Rack rack;
    private final int bay;
    private final Kernel kernel;

    /** The terminals currently reading this chassis. */
    final ViewerGate viewers = new ViewerGate();

    /** The devices this chassis has seen on its bus. */
    private final DeviceMemory devices = new DeviceMemory();

    /** Whether the switch is on and the rack is powering it; the kernel runs
     *  only then. */
    private boolean online;

    /** Current draw, reported by {@link #watts()}. */
    private long drawMilliwatts;

    /** Saved card state, held until {@link #nics()} builds the card it belongs
     *  to. */
    private @Nullable ValueInput pendingNic;

    /** The three flags the screen shows: switch, rack supply, online. Read live,
     *  never saved. */
    private final ContainerData screenData = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case 0 -> switchOn() ? 1 : 0;
                case 1 -> rack.supplied() ? 1 : 0;
                case 2 -> online ? 1 : 0;
                default -> 0;
            };
        }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 3; }
    };

    public RackChassis(Rack rack, int bay) {
        // The default kernel is built from this chassis, which must already hold rack and bay.
        this(rack, bay, Kernel::new);
    }

    /** With the kernel built by the given factory. */
    public RackChassis(Rack rack, int bay, Function<Machine, Kernel> kernel) {
        this.rack = rack;
        this.bay = bay;
        // This chassis is passed out before the constructor finishes, so the kernel factory must
        // not rely on fields assigned after this line, such as the ring hook.
        this.kernel = kernel.apply(this);
        // The kernel ringing wakes the rack.
        this.kernel.onRing(rack::wake);
    }

    /** Which rack bay this chassis fills. */
    public int bay() { return bay; }

    // ===== the item ======================================================

    ItemStack stack() { return rack.chassisItem(bay); }

    public boolean switchOn() { return rack.switchOn(bay); }

    public ChassisItem.Spec spec() { return ChassisItem.spec(stack()); }

    // ===== power =========================================================

    /** Idle draw plus the busy draw scaled by the kernel's load; nothing while
     *  switched off, and no load term while the kernel is off. */
    public long wantMilliwatts() {
        if (!switchOn()) return 0;
        ChassisItem.Spec s = spec();
        return s.idleMilliwatts()
                + Math.round(s.busyMilliwatts() * (kernel.state() == Kernel.State.OFF ? 0.0 : kernel.load()));
    }

    /** One tick: updates power, then runs the kernel and its devices while
     *  online. */
    public void tick(boolean powered) {
        // Power is settled before the kernel ticks, so a chassis that has just lost power does not
        // run one more tick.
        power(powered);
        if (online) {
            kernel.tick();
            kernel.serviceDevices();
        }
    }

    /** Online only with the switch on and {@code powered}; sets the draw and
     *  tells the kernel. */
    public void power(boolean powered) {
        online = switchOn() && powered;
        // Draw is worked out only when online. It is 0 whenever the switch is off or the rack is
        // unpowered.
        drawMilliwatts = online ? wantMilliwatts() : 0;
        kernel.setPowered(online);
    }

    /** Marks it online at the given draw without ticking the kernel. */
    public void ranIdle(long drawMilliwatts) {
        // This skips kernel.setPowered, so the kernel's own powered state is left to whoever calls
        // it.
        online = true;
        this.drawMilliwatts = drawMilliwatts;
    }

    // ===== the view ======================================================

    public void sync(ServerLevel level) {
        viewers.sync(level, this);
    }

    @Override
    public ViewerGate viewers() { return viewers; }

    @Override
    public String name() {
        return stack().getHoverName().getString();
    }

    /** Saved card state, kept until the card is built. */
    public void restoreCard(@Nullable ValueInput saved) {
        pendingNic = saved;
    }

    @Override public Kernel kernel() { return kernel; }
    @Override public boolean isOnline() { return online; }
    @Override public ContainerData screenData() { return screenData; }
    @Override public void toggleMasterPower() { rack.toggle(bay); }

    // ===== keyboard ======================================================

    @Override
    public void input(Player player, byte[] event) {
        // Input is ignored while offline.
        if (!online) return;
        // The operator is noted before the event is applied, so the kernel sees who pressed the
        // key.
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        // The screen is pushed straight away, so watchers see the keystroke without waiting for a
        // tick.
        if (player.level() instanceof ServerLevel server) sync(server);
    }

    // ===== inventory =====================================================

    @Override
    public boolean stillValid(Player player) {
        // A chassis never validates a menu by itself.
        return false;
    }

    // ===== storage =======================================================

    /** A chassis has no drive bays of its own. */
    @Override public Container driveBays() { return new SimpleContainer(0); }

    // ===== identity ======================================================

    /** Files live on the chassis item, so they move with it. */
    @Override public DiskFilesystem internal() {
        return ChassisItem.files(stack());
    }

    @Override
    public void setInternal(DiskFilesystem fs) {
        ChassisItem.setFiles(stack(), fs);
        // The file change is written back onto the rack's item, so the rack must persist it.
        rack.itemChanged();
    }

    @Override public int ramBytes() { return spec().ramBytes(); }

    // ===== kind and company ==============================================

    @Override public String kind() { return "chassis"; }

    @Override
    public String setCompany(UUID player, String name) {
        // Company data is shared across kernels, so every read and write is serialised on the
        // shared pool.
        synchronized (KernelPool.SHARED) {
            return Companies.setFrom(rack.anyLevel(), player, name);
        }
    }

    @Override
    public String companyOf(UUID player) {
        synchronized (KernelPool.SHARED) {
            return Companies.getFrom(rack.anyLevel(), player);
        }
    }

    // ===== network interface =============================================

    /** The built card and the parts component it was built from. */
    private @Nullable Nic nic;
    /**
     * Identity comparison: any new parts component, even an equal one, triggers a rebuild check.
     */
    private @Nullable Object nicFor;

    @Override
    public List<Nic> nics() {
        ItemStack s = stack();
        // The card is rebuilt only when the chassis's parts change.
        Object stored = s.get(PartsContent.PARTS.get());
        // A null parts component never hits the cache, so a chassis without parts goes through the
        // check every call.
        if (stored == nicFor && nicFor != null) {
            return nic == null ? List.of() : List.of(nic);
        }
        nicFor = stored;

        Nic old = nic;
        nic = null;
        try {
            if (!(s.getItem() instanceof ChassisItem c) || !c.modular()) return List.of();
            List<ItemStack> parts = ChassisItem.parts(s);
            // Slot 4 holds the network card. The parts list must have at least five entries for a
            // modular chassis.
            ItemStack card = parts.get(4);
            if (!PartItem.is(card, PartItem.Kind.NIC)) return List.of();
            String hw = PartItem.hwId(card);
            if (hw == null) {
                // The card gets its hardware id the first time it is used.
                card = card.copy();
                hw = PartItem.ensureHwId(card);
                parts.set(4, card);
                ChassisItem.setParts(s, parts);
                // Setting the parts replaces the component, so the cache key is refreshed to stop
                // the next call rebuilding again.
                nicFor = s.get(PartsContent.PARTS.get());
                rack.itemChanged();
            }
            // Keep the existing card if the hardware id matches.
            if (old != null && old.hw().equals(hw)) {
                nic = old;
                return List.of(nic);
            }
            nic = new Nic(hw, false, rack::level, rack::segments)
                    .own(rack.key() + "#" + (bay + 1) + "/nic",
                         rack.cardOwner(this), rack.links());
            // Saved state applies only to the same card.
            if (pendingNic != null && pendingNic.getStringOr("Hw", "").equals(hw)) {
                nic.load(pendingNic);
            }
            pendingNic = null;
            return List.of(nic);
        } finally {
            // A replaced card is dropped from the links.
            if (old != null && old != nic && rack.links() != null) rack.links().forget(old);
        }
    }

    public @Nullable Nic card() { return nic; }

    /** Called when the chassis leaves its bay: powers the kernel down and drops
     *  the card. */
    public void retire() {
        kernel.setPowered(false);
        if (nic != null && rack.links() != null) rack.links().forget(nic);
        nic = null;
        // Clearing the key makes the next nics() call rebuild instead of returning the dropped
        // card.
        nicFor = null;
    }

    // ===== POST ==========================================================

    /** The fault comes from the chassis spec. */
    @Override
    public String postFault() {
        return spec().fault();
    }

    @Override public void switchOff() {
        // Toggling is the only way to reach the rack, so the switch is checked first to avoid
        // turning it on.
        if (switchOn()) rack.toggle(bay);
    }
    @Override public int clockHz() { return spec().clockHz(); }
    @Override public String rootKind() { return ChassisItem.storageKind(stack()); }
    /** A chassis has no media bays of its own. */
    @Override public int bays() { return 0; }
    @Override public DiskFilesystem media(int bay) { return null; }
    @Override public void setMedia(int bay, DiskFilesystem fs) {}
    @Override public String mediaKind(int bay) { return ""; }

    @Override public long dayTime() { return rack.dayTime(); }

    // ===== world devices =================================================

    /** World access goes through the rack's position, and fails while the rack
     *  has no loaded level. */
    @Override
    public boolean playNote(String instrument, int note, float volume) {
        ServerLevel level = rack.level();
        // This throws a script error rather than returning false, so callers see the device as
        // offline.
        if (level == null) throw new VoltException(OfflineDevice.error("the speaker"), 0);
        return WorldProbe.note(level, rack.pos(), instrument, note, volume);
    }

    @Override
    public Sky sky() {
        ServerLevel level = rack.level();
        return level == null ? null : WorldProbe.sky(level, rack.pos(), dayTime());
    }

    @Override
    public Survey survey(int radius) {
        ServerLevel level = rack.level();
        if (level == null) throw new VoltException(OfflineDevice.error("the ground around this computer"), 0);
        return WorldProbe.survey(level, rack.pos(), radius);
    }

    @Override public double watts() { return drawMilliwatts / 1000.0; }
    @Override public long storedMillijoules() { return rack.storedMillijoules(); }
    @Override public long capacityMillijoules() { return rack.capacityMillijoules(); }
    @Override public boolean supplied() { return rack.supplied(); }
    // ===== devices =======================================================

    /** Where the chassis is, or null while the rack has no loaded level. */
    @Override
    public @Nullable Place place() {
        ServerLevel level = rack.level();
        return level == null ? null : new Place(level, rack.pos());
    }

    /** Named for the rack and bay it sits in. */
    @Override public String machineKey() { return rack.key().isEmpty() ? kind() : rack.key() + "#" + (bay + 1); }

    /**
     * Its own device first, then whatever the rack has found on its networks;
     * only its own while the rack has no loaded level.
     */
    @Override
    public DeviceBus bus() {
        // The level is read on each bus access, not when the bus is made, so the bus follows the
        // rack loading and unloading.
        return () -> {
            ServerLevel level = rack.level();
            return level == null
                    ? devices.headless(List.of(self))
                    : devices.live(level, List.of(self), rack.found());
        };
    }

    public DeviceMemory devices() { return devices; }

    /** What is fitted, in which slot and by which maker; a non-modular chassis
     *  lists itself. */
    private List<Object> parts() {
        List<Object> out = new ArrayList<>();
        ItemStack s = stack();
        List<ItemStack> fitted = s.getItem() instanceof ChassisItem c && c.modular()
                ? ChassisItem.parts(s) : List.of(s);
        String[] slots = ChassisItem.SLOT_NAMES;
        for (int i = 0; i < fitted.size(); i++) {
            ItemStack part = fitted.get(i);
            if (part.isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // A single fitted entry is the chassis itself. A modular chassis always lists as many
            // entries as there are parts slots, so the count is not 1 in that case.
            m.put("slot", fitted.size() == 1 ? "chassis" : slots[i]);
            m.put("name", part.getHoverName().getString());
            m.put("maker", Maker.of(part));
            out.add(m);
        }
        return out;
    }

    private final Device self = new Device() {
        @Override public DeviceInfo info() {
            return new DeviceInfo("computer", "computer", "This computer");
        }

        @Override public List<OpSpec> ops() {
            return List.of(OpSpec.of("status",
                    "Clock, memory, power draw, the rack's stored energy, which bay this "
                    + "chassis is in, and its parts with their makers."));
        }

        @Override public Object call(String op, List<Object> args) {
            if (!op.equals("status")) {
                throw new DeviceException("the computer has no operation '" + op + "'");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clock_hz", clockHz());
            out.put("ram_bytes", ramBytes());
            out.put("watts", watts());
            // Values are given in joules, so millijoules are divided by 1000.
            out.put("stored_j", storedMillijoules() / 1000.0);
            out.put("capacity_j", capacityMillijoules() / 1000.0);
            out.put("supplied", supplied());
            out.put("bay", bay + 1);
            out.put("parts", parts());
            return out;
        }
    };

    /** What the chassis asks of the block that holds it. */
    public interface Rack {
        ItemStack chassisItem(int bay);
        void itemChanged();

        boolean switchOn(int bay);
        void toggle(int bay);

        boolean supplied();
        long storedMillijoules();
        long capacityMillijoules();

        long dayTime();

        /** Null while the rack has no server level. */
        @Nullable ServerLevel level();

        /** The level, server side or not; null before there is one. */
        @Nullable Level anyLevel();

        BlockPos pos();
        String key();
        List<Object> segments();
        List<DataNetwork.Found> found();

        @Nullable NetLinks links();
        Nic.Owner cardOwner(RackChassis chassis);

        void wake();
    }
}
