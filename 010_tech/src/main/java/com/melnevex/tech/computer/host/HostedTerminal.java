package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.WorldProbe;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OfflineDevice;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.volt.VoltException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A hosted computer: its kernel, power state, internal flash and network card. Attached to a block entity it reads its parts from the block;
 * detached, from a parked copy of the slots.
 */
public final class HostedTerminal extends Hosted {
    /** The battery's capacity, in millijoules. */
    public static final long ENERGY_CAPACITY_MJ = 48_000L;

    /** Size of the internal flash, in bytes. */
    public static final int FLASH_BYTES = 8_000;

    /** Ticks a supply stays credited before it must be re-fed. */
    private static final int SUPPLY_WINDOW_TICKS = 12;

    /** Ticks the computer keeps running once it can no longer draw power. */
    private static final int HOLD_ONLINE_TICKS = 40;

    /** Stored energy. */
    final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);

    /** The most recent supply: voltage and current. */
    int suppliedMillivolts;
    int suppliedMilliamps;
    int supplyTicksRemaining;
    int holdOnlineTicks;
    /** Whether the power switch is on; while off, nothing charges or draws. */
    boolean switchOn = true;
    /** What the machine drew this tick, in milliwatts. */
    long drawMilliwatts;

    /** The internal flash, saved with this host. */
    DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);
    /** Parked copy of the parts, while the computer isn't attached to a block. */
    @Nullable
    NonNullList<ItemStack> items;
    /** The slots as they were when parked, so only unchanged slots get restored. */
    @Nullable
    List<ItemStack> before;
    /** Remembered so a detached computer still answers with the tier it was built as. */
    String kindName = "terminal";


    /** The kernel, once created. */
    private @Nullable Kernel kernel;
    /** Random state saved while no kernel was created yet. */
    private boolean savedSeeded;
    /**
     * The seeded flag and random state are used only by kernel() to build a cold kernel, and are
     * refreshed by a partial load.
     */
    private long savedRandom;

    /** The machine the kernel sees. */
    final TerminalMachine machine = new TerminalMachine();


    /** The instance's one network card, kept so grants and sockets survive. */
    private @Nullable Nic nic;
    /** The card's saved state, held until a card arrives to take it. */
    private @Nullable ValueInput pendingNic;
    final DeviceMemory devices = new DeviceMemory();

    public final ViewerGate viewers = new ViewerGate();

    public HostedTerminal(boolean switchOn) {
        this.switchOn = switchOn;
    }

    @Override
    String kind() {
        return "terminal";
    }

    private @Nullable TerminalBlockEntity be() {
        return view instanceof TerminalBlockEntity t ? t : null;
    }

    /** The kernel, created on first use. */
    public Kernel kernel() {
        if (kernel == null) use(Images.cold(machine, savedSeeded, savedRandom));
        return kernel;
    }

    /** Installs a kernel and wakes this host whenever it rings. */
    private void use(Kernel k) {
        kernel = k;
        k.onRing(this::wake);
    }

    public Machine machine() {
        return machine;
    }

    @Override
    List<Kernel> kernels() {
        return List.of(kernel());
    }

    @Override
    List<Nic> cards() {
        return machine.nics();
    }

    /** Whether the computer is running. */
    public boolean online() {
        return switchOn && holdOnlineTicks > 0;
    }

    public boolean switchOn() {
        return switchOn;
    }

    public long drawMilliwatts() {
        return drawMilliwatts;
    }

    /** Whether a supply has been credited recently enough to trust. */
    public boolean supplied() {
        return supplyTicksRemaining > 0;
    }

    /** The voltage the battery is charging at. */
    public int supplyMillivolts() {
        return supplyTicksRemaining > 0 ? suppliedMillivolts : 0;
    }

    public int currentMilliamps() {
        return supplyTicksRemaining > 0 ? suppliedMilliamps : 0;
    }

    public EnergyBuffer energy() {
        return energy;
    }

    /** The internal flash. */
    public DiskFilesystem flash() {
        return flash;
    }

    /**
     * A supply feeding this computer: remember what it charges with, and keep the computer running while it is switched on.
     */
    public void acceptElectricity(ElectricSupply supply) {
        // A supply with zero or negative voltage or current is ignored and leaves the previous
        // supply credited.
        if (supply.millivolts() <= 0 || supply.milliamps() <= 0) return;
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
        // A supply keeps the computer online only while it is switched on; a switched-off computer
        // just charges.
        if (switchOn) holdOnlineTicks = HOLD_ONLINE_TICKS;
    }

    /** Flips the power switch. */
    public void toggleSwitch() {
        switchOn = !switchOn;
        // Switching on starts the hold only when there is energy or a supply to run on; otherwise
        // the computer stays offline despite the switch.
        if (switchOn && (!energy.isEmpty() || supplyTicksRemaining > 0)) holdOnlineTicks = HOLD_ONLINE_TICKS;
        if (!switchOn) holdOnlineTicks = 0;
        wake();
    }

    /** Keeps a switched-on computer running while it has a supply or stored energy. */
    public void keepAwake() {
        if (switchOn && (supplyTicksRemaining > 0 || !energy.isEmpty())) holdOnlineTicks = HOLD_ONLINE_TICKS;
    }

    /**
     * Charges and drains one tick, returning whether the computer is powered for it. The draw is {@link EnergyBuffer#consumePower}; when it can't
     * be paid and there is neither supply nor stored energy, the hold counts down until the computer goes offline.
     *
     * @param load     the kernel's load this tick.
     * @param kernelOn whether the kernel is running; a stopped kernel draws only idle power.
     */
    private boolean powerTick(double load, boolean kernelOn) {
        if (switchOn && supplyTicksRemaining > 0) {
            // Millivolts times milliamps → milliwatts.
            long chargeMw = (long) suppliedMillivolts * suppliedMilliamps / 1000L;
            if (chargeMw > 0) energy.receivePower(chargeMw, 1);
            supplyTicksRemaining--;
        }
        if (switchOn) {
            long want = machine.idleMilliwatts() + (kernelOn ? Math.round(machine.busyMilliwatts() * load) : 0);
            boolean drew = energy.consumePower(want, 1);
            drawMilliwatts = drew ? want : 0;
            // Any draw paid, live supply or energy left renews the hold in full. Only when all
            // three are missing does the hold count down, taking HOLD_ONLINE_TICKS ticks to go
            // offline.
            if (drew || supplyTicksRemaining > 0 || !energy.isEmpty()) holdOnlineTicks = HOLD_ONLINE_TICKS;
            else if (holdOnlineTicks > 0) holdOnlineTicks--;
        } else {
            // Switching off drops the computer at once instead of letting the hold run out.
            holdOnlineTicks = 0;
            drawMilliwatts = 0;
        }
        return online();
    }

    @Override
    void step() {
        // Detached, the registry feeds power in place of the block.
        if (!loaded() && registry != null) {
            ElectricSupply fed = registry.feed(this);
            if (fed != null) acceptElectricity(fed);
        }
        Kernel k = kernel();
        // Once the host is detached the kernel is told to stay quiet.
        k.quietSeconds(!loaded());
        // Power is settled before the kernel ticks, so the kernel only runs on ticks that were
        // paid for.
        boolean on = powerTick(k.load(), k.state() != Kernel.State.OFF);
        k.setPowered(on);
        if (on) {
            k.tick();
            k.serviceDevices();
        }
    }

    /**
     * Whether ticking changes nothing: the kernel is off, and the computer is either switched off or has no energy, supply or hold left.
     */
    private boolean inert() {
        return kernel().state() == Kernel.State.OFF
                && (!switchOn || (energy.isEmpty() && supplyTicksRemaining == 0 && holdOnlineTicks == 0));
    }

    /** How many ticks the stored energy can still pay for at full draw. */
    private long affordable() {
        var most = Math.max(1, machine.idleMilliwatts() + machine.busyMilliwatts());
        // Stored millijoules times 20 over milliwatts: with 10,000 mJ at a full draw of 1,000 mW
        // this gives 200 ticks. The max of 1 keeps a zero draw from dividing by zero.
        return energy.storedMillijoules() * 20 / most;
    }

    /**
     * How many ticks may pass unobserved with the same result as ticking them: one while fed or supplied, unbounded when inert, otherwise up to
     * the kernel's next wake or until the stored energy runs out.
     */
    @Override
    long idleSpan() {
        // While the registry feeds this host, each tick may deliver a new supply, so nothing can
        // be skipped.
        if (registry != null && registry.feeding()) return 1;
        Kernel k = kernel();
        // An off kernel that nothing can power up may sleep indefinitely. The quarter of
        // Long.MAX_VALUE leaves room for callers to add to the span without overflowing.
        if (k.state() == Kernel.State.OFF) return inert() ? Long.MAX_VALUE / 4 : 1;
        // Only running on stored energy can be skipped ahead.
        if (supplyTicksRemaining > 0 || !switchOn) return 1;
        long span = k.idleUntil() - k.ticks();
        if (span <= 1) return 1;
        // The span is bounded by both the kernel's next wake and the energy left, and is never
        // below one.
        return Math.max(1, Math.min(span, affordable()));
    }

    /** Skips up to n ticks at once, returning how many were skipped. */
    @Override
    long skip(long n) {
        // This repeats the guards of idleSpan so that skip never jumps over ticks that idleSpan
        // would tick one at a time.
        if (registry != null && registry.feeding()) return 0;
        Kernel k = kernel();
        if (k.state() == Kernel.State.OFF) return inert() ? n : 0;
        if (supplyTicksRemaining > 0 || !switchOn) return 0;
        long idle = machine.idleMilliwatts(), busy = machine.busyMilliwatts();
        // Capped at the ticks stored energy covers at full draw, so the batch never charges past
        // what one-by-one ticking could have paid for. With 48,000 mJ, idle 400 and busy 1,600,
        // that is 48,000 × 20 / 2,000 = 480 ticks.
        long m = Math.min(n, energy.storedMillijoules() * 20 / Math.max(1, idle + busy));
        if (m <= 0) return 0;
        double load = k.load();
        // skipQuiet may skip fewer than m ticks, so energy is charged only for the ticks it
        // reports done. The load decays by a tenth per skipped tick: a load of 1.0 costs busy,
        // then 0.9 times busy, then 0.81 times busy.
        long done = k.skipQuiet(m), total = 0, want = drawMilliwatts;
        for (long i = 0; i < done; i++) {
            want = idle + Math.round(busy * load);
            total += want;
            load = load * 0.9 + 0;
        }
        if (done > 0) {
            // The whole skipped draw is taken as one tick's worth; the cap on m keeps the total
            // within what stored energy can pay.
            energy.consumePower(total, 1);
            drawMilliwatts = want;
            holdOnlineTicks = HOLD_ONLINE_TICKS;
        }
        return done;
    }

    @Override
    void attachView(BlockEntity be) {
        TerminalBlockEntity t = (TerminalBlockEntity) be;
        view = t;
        // A slot is restored from the parked copy only if the block still holds what it held when
        // parked, so anything changed in the block meanwhile is kept. The loop stops at the
        // shorter of the copy and the block.
        if (items != null && before != null) {
            for (int slot = 0; slot < items.size() && slot < t.getContainerSize(); slot++)
                if (ItemStack.matches(t.getItem(slot), before.get(slot))) t.restoreSlot(slot, items.get(slot));
        }
        // The parked copy is dropped even when nothing was restored, so the block's slots become
        // the only source.
        items = null;
        before = null;
        kindName = t.kind();
        t.setChanged();
    }

    @Override
    void detachView() {
        TerminalBlockEntity t = be();
        if (t != null) {
            // Two separate copies are kept: items may change while parked, and before stays as the
            // snapshot that attachView compares against.
            var copy = NonNullList.withSize(t.getContainerSize(), ItemStack.EMPTY);
            List<ItemStack> was = new ArrayList<>(t.getContainerSize());
            for (int slot = 0; slot < t.getContainerSize(); slot++) {
                copy.set(slot, t.getItem(slot).copy());
                was.add(t.getItem(slot).copy());
            }
            items = copy;
            before = was;
            kindName = t.kind();
        }
        view = null;
    }

    @Override
    void joined() {
        // Joining drops the card reference without forgetting its links; nics() creates a fresh
        // card later.
        nic = null;
    }

    @Override
    boolean kindPoolable() {
        return true;
    }

    @Override
    void destroy() {
        if (kernel != null) kernel.setPowered(false);
        // The card's links are forgotten here so that a destroyed computer leaves no registered
        // links behind.
        if (nic != null && registry != null) registry.links().forget(nic);
        nic = null;
    }

    @Override
    void save(ValueOutput out, boolean full) {
        out.putLong("Energy", energy.storedMillijoules());
        out.putInt("EnergyInRem", energy.incomingRemainder());
        out.putBoolean("SwitchOn", switchOn);
        out.putInt("HoldOnline", holdOnlineTicks);
        flash.save(out, "Flash");
        // A partial save writes energy, switch, hold and flash, plus the random state and stamp;
        // everything else is written only in a full save.
        if (!full) {
            // Without a full save, only the kernel's random state is kept.
            out.putBoolean("Seeded", kernel != null ? kernel.seeded() : savedSeeded);
            out.putLong("Random", kernel != null ? kernel.randomState() : savedRandom);
            saveStamp(out);
            return;
        }
        saveWhere(out);
        out.putString("Model", kindName);
        out.putInt("SupplyMv", suppliedMillivolts);
        out.putInt("SupplyMa", suppliedMilliamps);
        out.putInt("SupplyTicks", supplyTicksRemaining);
        out.putLong("Draw", drawMilliwatts);
        out.putLong("Incarnation", incarnation);
        if (items != null && before != null) {
            out.store("Slots", ItemStack.OPTIONAL_CODEC.listOf(), new ArrayList<>(items));
            out.store("Before", ItemStack.OPTIONAL_CODEC.listOf(), before);
        }
        if (nic != null) {
            ValueOutput n = out.child("Nic");
            n.putString("Hw", nic.hw());
            nic.save(n);
        }
        devices.save(out);
        // Calling kernel() creates a cold kernel if none exists, so a full save always stores a
        // kernel image.
        Images.save(out, "", kernel(), key);
    }

    @Override
    void load(ValueInput in, boolean full) {
        energy.setStoredMillijoules(in.getLongOr("Energy", 0));
        energy.setRemainders(in.getIntOr("EnergyInRem", 0), 0);
        switchOn = in.getBooleanOr("SwitchOn", true);
        // A negative saved hold is clamped to zero.
        holdOnlineTicks = Math.max(0, in.getIntOr("HoldOnline", 0));
        flash = DiskFilesystem.load(in, "Flash", FLASH_BYTES);
        if (!full) {
            savedSeeded = in.getBooleanOr("Seeded", false);
            savedRandom = in.getLongOr("Random", 0);
            loadStamp(in);
            return;
        }
        loadWhere(in);
        kindName = in.getStringOr("Model", "terminal");
        suppliedMillivolts = in.getIntOr("SupplyMv", 0);
        suppliedMilliamps = in.getIntOr("SupplyMa", 0);
        supplyTicksRemaining = in.getIntOr("SupplyTicks", 0);
        drawMilliwatts = in.getLongOr("Draw", 0);
        incarnation = in.getLongOr("Incarnation", 0);
        Optional<List<ItemStack>> slots = in.read("Slots", ItemStack.OPTIONAL_CODEC.listOf());
        Optional<List<ItemStack>> was = in.read("Before", ItemStack.OPTIONAL_CODEC.listOf());
        // Parked slots are restored only when both lists exist and have the same length, since
        // attachView indexes before by the slot index of items.
        if (slots.isPresent() && was.isPresent() && slots.get().size() == was.get().size()) {
            items = NonNullList.withSize(slots.get().size(), ItemStack.EMPTY);
            for (int i = 0; i < slots.get().size(); i++) items.set(i, slots.get().get(i));
            before = new ArrayList<>(was.get());
        }
        // The card state is held until nics() creates a card whose hw id matches.
        in.child("Nic").ifPresent(n -> pendingNic = n);
        devices.load(in);
        // A full load always replaces the kernel with the restored one and re-registers the wake
        // callback.
        use(Images.restore(in, "", machine, key));
    }

    /**
     * Gives a freshly created card the saved state if its hw id matches; the saved state is offered only once.
     */
    private void restoreNic(Nic card) {
        // The saved state is dropped even when the ids differ, so a later card never gets state
        // that belonged to another.
        if (pendingNic != null && pendingNic.getStringOr("Hw", "").equals(card.hw())) card.load(pendingNic);
        pendingNic = null;
    }

    /** The card's owner: this computer. */
    private final Nic.Owner owner = new Nic.Owner() {
        @Override
        public boolean attached() {
            return loaded();
        }

        @Override
        public boolean online() {
            return HostedTerminal.this.online();
        }

        @Override
        public void arriving(Nic card) {
            // A message to a sleeping computer must wake the instance and the kernel, or it's lost.
            wake();
            if (kernel != null) kernel.wake();
        }
    };

    /** The computer itself as a bus device, answering status queries. */
    private final Device computerDevice = new Device() {
        @Override
        public DeviceInfo info() {
            return new DeviceInfo("computer", "computer", "This computer");
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(OpSpec.of("status", "Clock, memory, power draw, stored energy, whether the cable is live, and the parts in its sockets with their makers."));
        }

        @Override
        public Object call(String op, List<Object> args) {
            if (!op.equals("status")) throw new DeviceException("the computer has no operation '" + op + "'");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clock_hz", machine.clockHz());
            out.put("ram_bytes", machine.ramBytes());
            TerminalBlockEntity t = be();
            // Attached: the block's slots; parked: the copy we carry.
            out.put("parts", TerminalBlockEntity.parts(t != null ? t.slots() : items == null ? List.of() : items));
            out.put("watts", machine.watts());
            out.put("stored_j", machine.storedMillijoules() / 1000.0);
            out.put("capacity_j", machine.capacityMillijoules() / 1000.0);
            out.put("supplied", machine.supplied());
            return out;
        }
    };

    /** A terminal's slots, whether block-backed (live view) or parked. */
    private List<ItemStack> slots() {
        TerminalBlockEntity t = be();
        return t != null ? t.slots() : items == null ? List.of() : items;
    }

    /**
     * The machine as the kernel sees it, backed by the block when attached or by the parked slots otherwise.
     */
    public final class TerminalMachine implements Machine {
        @Override
        public DiskFilesystem internal() {
            return flash;
        }

        @Override
        public void setInternal(DiskFilesystem fs) {
            flash = fs;
            touch();
        }

        @Override
        public int bays() {
            return 2;
        }

        @Override
        public DiskFilesystem media(int bay) {
            TerminalBlockEntity t = be();
            return t != null ? t.media(bay) : TerminalBlockEntity.media(slots(), bay);
        }

        @Override
        public void setMedia(int bay, DiskFilesystem fs) {
            TerminalBlockEntity t = be();
            if (t != null) t.setMedia(bay, fs);
            else TerminalBlockEntity.setMedia(slots(), bay, fs);
        }

        @Override
        public String mediaKind(int bay) {
            return TerminalBlockEntity.mediaKind(slots(), bay);
        }

        @Override
        public Machine.Chip chip(int bay) {
            return TerminalBlockEntity.chip(slots(), bay);
        }

        @Override
        public boolean burn(int bay, String name, String source) {
            boolean done = TerminalBlockEntity.burn(slots(), bay, name, source);
            if (done) touch();
            return done;
        }

        @Override
        public long dayTime() {
            if (registry != null) return registry.dayTime();
            return view != null && view.getLevel() != null ? view.getLevel().getOverworldClockTime() : 0;
        }

        @Override
        public double watts() {
            return drawMilliwatts / 1000.0;
        }

        @Override
        public long storedMillijoules() {
            return energy.storedMillijoules();
        }

        @Override
        public long capacityMillijoules() {
            return energy.capacityMillijoules();
        }

        @Override
        public boolean supplied() {
            return supplyTicksRemaining > 0;
        }

        @Override
        public void switchOff() {
            switchOn = false;
            holdOnlineTicks = 0;
            touch();
        }

        @Override
        public int clockHz() {
            TerminalBlockEntity t = be();
            return t != null ? t.clockHz() : TerminalBlockEntity.clockHz(slots());
        }

        @Override
        public int ramBytes() {
            TerminalBlockEntity t = be();
            return t != null ? t.ramBytes() : TerminalBlockEntity.ramBytes(slots());
        }

        long idleMilliwatts() {
            TerminalBlockEntity t = be();
            return t != null ? t.idleMilliwatts() : TerminalBlockEntity.idleMilliwatts(slots());
        }

        long busyMilliwatts() {
            return TerminalBlockEntity.busyMilliwatts(slots());
        }

        @Override
        public String kind() {
            return kindName;
        }

        @Override
        public String setCompany(UUID player, String name) {
            // Company lookups and changes hold the shared pool lock, so kernels ticking on other
            // threads don't run them at the same time.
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

        @Override
        public List<Nic> nics() {
            ItemStack card = TerminalBlockEntity.nicCard(slots());
            // With the card slot empty, the old card's links are forgotten and the card is
            // dropped, so taking the card out ends its sockets.
            if (card == null) {
                if (nic != null && registry != null) registry.links().forget(nic);
                nic = null;
                return List.of();
            }
            String hw = PartItem.hwId(card);
            if (hw == null) {
                // A card without an id gets one now; the item changed, so the slots must be saved.
                hw = PartItem.ensureHwId(card);
                touch();
            }
            // A different card: forget the old one and create a new one, taking any saved state that matches it.
            if (nic == null || !nic.hw().equals(hw)) {
                if (nic != null && registry != null) registry.links().forget(nic);
                nic = new Nic(hw, false, HostedTerminal.this::level,
                        () -> {
                            TerminalBlockEntity t = be();
                            return t == null ? List.of() : t.networks();
                        })
                        .own(key + "/nic", owner, registry == null ? null : registry.links());
                restoreNic(nic);
            }
            return List.of(nic);
        }

        @Override
        public DeviceBus bus() {
            // Resolved per call: the block's devices when attached to a world, only the computer itself otherwise.
            return () -> {
                TerminalBlockEntity t = be();
                ServerLevel level = level();
                // Without a block or a server level, only the computer itself appears on the bus.
                if (t == null || level == null) return devices.headless(List.of(computerDevice));
                return devices.live(level, List.of(computerDevice), t.found());
            };
        }

        @Override
        public boolean playNote(String instrument, int note, float volume) {
            ServerLevel level = level();
            if (level == null) throw new VoltException(OfflineDevice.error("the speaker"), 0);
            return WorldProbe.note(level, pos, instrument, note, volume);
        }

        @Override
        public Machine.Sky sky() {
            ServerLevel level = level();
            return level == null ? null : WorldProbe.sky(level, view.getBlockPos(), dayTime());
        }

        @Override
        public Machine.Survey survey(int radius) {
            ServerLevel level = level();
            if (level == null) throw new VoltException(OfflineDevice.error("the ground around this computer"), 0);
            return WorldProbe.survey(level, view.getBlockPos(), radius);
        }

        @Override
        public Machine.@Nullable Place place() {
            ServerLevel level = level();
            return level == null ? null : new Machine.Place(level, view.getBlockPos());
        }

        @Override
        public String machineKey() {
            // An empty key falls back to the kind name.
            return key.isEmpty() ? kindName : key;
        }
    }

    private @Nullable Level anyLevel() {
        // The view's level comes first; the registry's overworld is used only when there is no
        // view.
        if (view != null && view.getLevel() != null) return view.getLevel();
        return registry == null ? null : registry.overworld();
    }
}
