package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.DesktopViewers;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.WorldProbe;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.computer.parts.PartsContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * One {@link ChassisItem chassis} sitting in a rack bay, seen as a machine. The kernel is its own; power, storage of
 * the item and world access come from the rack, and the chassis goes dark when the rack does or its bay switch is off.
 */
public final class RackChassis implements Machine, ConsoleTarget {

    private final ServerRackBlockEntity rack;
    private final int bay;
    private final Kernel kernel;
    /**
     * Package-visible so the rack can reach it; viewers() hands out the same instance.
     */
    final DesktopViewers viewers = new DesktopViewers();

    /** This bay's LED: true while this chassis's own switch is on AND the rack is powered. */
    private boolean online;
    private long drawMilliwatts;

    /**
     * Read-only view for the screen: index 0 is the bay switch, 1 rack supply, 2 the online LED,
     * each 1 or 0; writes from the menu are ignored.
     */
    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> switchOn() ? 1 : 0;
                case 1 -> rack.supplied() ? 1 : 0;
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

    RackChassis(ServerRackBlockEntity rack, int bay) {
        this.rack = rack;
        this.bay = bay;
        this.kernel = new Kernel(this);
    }

    public int bay() {
        return bay;
    }

    ItemStack stack() {
        return rack.getItem(bay);
    }

    public boolean switchOn() {
        return rack.switchOn(bay);
    }

    ChassisItem.Spec spec() {
        return ChassisItem.spec(stack());
    }

    /** This chassis's own appetite right now. */
    long wantMilliwatts() {
        if (!switchOn()) {
            return 0;
        }
        ChassisItem.Spec s = spec();
        // Idle draw, plus busy draw scaled by load unless the kernel is off.
        return s.idleMilliwatts()
                + Math.round(s.busyMilliwatts()
                        * (kernel.state() == Kernel.State.OFF ? 0.0 : kernel.load()));
    }

    /** One server tick. The kernel is powered and run only while the bay is switched on and {@code powered}. */
    void tick(boolean powered) {
        // Online is recomputed every tick before the draw and the kernel's power are set, so a bay
        // switched off or a rack losing power goes dark on the very next tick.
        online = switchOn() && powered;
        // An offline bay reports zero draw even when its switch is on.
        drawMilliwatts = online ? wantMilliwatts() : 0;
        kernel.setPowered(online);
        if (online) {
            kernel.tick();
            kernel.serviceDevices();
        }
    }

    void sync(ServerLevel level) {
        viewers.sync(level, this);
    }

    // ---- ConsoleTarget, for the rack console over the cables -------------------------------------------------

    @Override
    public DesktopViewers viewers() {
        return viewers;
    }

    @Override
    public String name() {
        return stack().getHoverName().getString();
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
    public void toggleMasterPower() {
        rack.toggle(bay);
    }

    @Override
    public void input(Player player, byte[] event) {
        // Only a chassis that is online accepts input.
        if (!online) {
            return;
        }
        // The OPERATOR is the person behind the event.
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        if (player.level() instanceof ServerLevel server) {
            // Viewers are synced at once after input so the screen updates without waiting for the
            // rack's own sync.
            sync(server);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A chassis is not a block and is never opened directly; validity comes from the console's view.
        return false;
    }

    @Override
    public Container driveBays() {
        // A chassis has no drive bays of its own.
        return new SimpleContainer(0);
    }

    @Override
    public DiskFilesystem internal() {
        return ChassisItem.files(stack());
    }

    @Override
    public void setInternal(DiskFilesystem fs) {
        ChassisItem.setFiles(stack(), fs);
        rack.setChanged();
    }

    @Override
    public int ramBytes() {
        return spec().ramBytes();
    }

    @Override
    public String kind() {
        return "chassis";
    }

    @Override
    public String setCompany(UUID player, String name) {
        return Companies.setFrom(rack.serverLevel(), player, name);
    }

    @Override
    public String companyOf(UUID player) {
        return Companies.getFrom(rack.serverLevel(), player);
    }

    /** The cached NIC and the parts component it was built from; rebuilt whenever that component changes. */
    private Nic nic;
    private Object nicFor;

    @Override
    public List<Nic> nics() {
        ItemStack s = stack();
        Object stored = s.get(PartsContent.PARTS.get());
        // Reference comparison against the parts component: the cached NIC, or its absence, is
        // reused until the stack holds a different component object. A null component is never
        // treated as cached.
        if (stored == nicFor && nicFor != null) {
            return nic == null ? List.of() : List.of(nic);
        }
        nicFor = stored;
        nic = null;
        // nicFor is updated before these early returns, so a chassis with no NIC does not redo the
        // check every call.
        if (!(s.getItem() instanceof ChassisItem c) || !c.modular()) {
            return List.of();
        }
        List<ItemStack> parts = ChassisItem.parts(s);
        // Slot 4 of the parts list is the one read as the NIC card.
        ItemStack card = parts.get(4);
        if (!PartItem.is(card, PartItem.Kind.NIC)) {
            return List.of();
        }
        String hw = PartItem.hwId(card);
        if (hw == null) {
            // A card without a hardware id gets one here, written back into the chassis's parts.
            card = card.copy();
            hw = PartItem.ensureHwId(card);
            parts.set(4, card);
            ChassisItem.setParts(s, parts);
            // The cache key is refreshed after the write-back; otherwise the new component would
            // fail the identity check and the NIC would be rebuilt on the next call.
            nicFor = s.get(PartsContent.PARTS.get());
            rack.setChanged();
        }
        nic = new Nic(hw, false, rack::serverLevel, rack::segments);
        return List.of(nic);
    }

    @Override
    public String postFault() {
        return spec().fault();
    }

    @Override
    public String rootKind() {
        return ChassisItem.storageKind(stack());
    }

    @Override
    public int bays() {
        // A chassis has no media bays.
        return 0;
    }

    @Override
    public DiskFilesystem media(int bay) {
        return null;
    }

    @Override
    public void setMedia(int bay, DiskFilesystem fs) {
    }

    @Override
    public String mediaKind(int bay) {
        return "";
    }

    /** The day time of the rack's world. */
    @Override
    public long dayTime() {
        return rack.dayTime();
    }

    @Override
    public boolean playNote(String instrument, int note, float volume) {
        return WorldProbe.note(rack.serverLevel(), rack.pos(), instrument, note, volume);
    }

    @Override
    public Sky sky() {
        return WorldProbe.sky(rack.serverLevel(), rack.pos(), dayTime());
    }

    @Override
    public Survey survey(int radius) {
        return WorldProbe.survey(rack.serverLevel(), rack.pos(), radius);
    }

    // ---- power ----

    @Override
    public double watts() {
        return drawMilliwatts / 1000.0;
    }

    @Override
    public long storedMillijoules() {
        return rack.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return rack.capacityMillijoules();
    }

    @Override
    public boolean supplied() {
        return rack.supplied();
    }

    @Override
    public void switchOff() {
        // Turns this bay's switch off if it is on.
        if (switchOn()) {
            rack.toggle(bay);
        }
    }

    @Override
    public int clockHz() {
        return spec().clockHz();
    }

    @Override
    public DeviceBus bus() {
        // The list is rebuilt on each call to the bus, so devices the rack gains or loses show up
        // at once.
        return () -> {
            List<Device> devices = new ArrayList<>();
            // The computer's OWN device first.
            devices.add(self);
            // Then every device the rack reaches, without duplicates.
            for (Device d : rack.reach()) {
                if (!devices.contains(d)) {
                    devices.add(d);
                }
            }
            return devices;
        };
    }

    /** What this computer is made of: each fitted part with its slot, name and MAKER. */
    private List<Object> parts() {
        List<Object> out = new ArrayList<>();
        ItemStack s = stack();
        // A non-modular chassis is reported as a single part, the chassis item itself.
        List<ItemStack> fitted = s.getItem() instanceof ChassisItem c && c.modular() ? ChassisItem.parts(s) : List.of(s);
        String[] slots = ChassisItem.SLOT_NAMES;
        for (int i = 0; i < fitted.size(); i++) {
            ItemStack part = fitted.get(i);
            if (part.isEmpty()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            // A one-entry list is named "chassis" rather than by slot; a modular chassis uses
            // SLOT_NAMES by index, so that array must be at least as long as the parts list.
            m.put("slot", fitted.size() == 1 ? "chassis" : slots[i]);
            m.put("name", part.getHoverName().getString());
            m.put("maker", Maker.of(part));
            out.add(m);
        }
        return out;
    }

    private final Device self = new Device() {
        @Override
        public DeviceInfo info() {
            return new DeviceInfo("computer", "computer", "This computer");
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(OpSpec.of("status",
                    "Clock, memory, power draw, the rack's stored energy, which bay this chassis is in, and its parts with their makers."));
        }

        @Override
        public Object call(String op, List<Object> args) {
            if (!op.equals("status")) {
                throw new DeviceException("the computer has no operation '" + op + "'");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clock_hz", clockHz());
            out.put("ram_bytes", ramBytes());
            out.put("watts", watts());
            out.put("stored_j", storedMillijoules() / 1000.0);
            out.put("capacity_j", capacityMillijoules() / 1000.0);
            out.put("supplied", supplied());
            // Bays are reported 1-based to programs, 1 to 4, though stored from 0.
            out.put("bay", bay + 1);
            out.put("parts", parts());
            return out;
        }
    };
}
