/*
 * Holds the terminal's item slots and connects the block to a computer that lives outside it. The
 * host starts as a lone HostedTerminal; on a server load it is replaced by the host the
 * KernelRegistry attaches. An unloaded chunk only detaches the host, so it keeps running, while a
 * broken block removes it. Each server tick steps a lone host, mirrors its online flag into the
 * block state and syncs the screens that are watching. The power calls delegate to the host's
 * battery and switch. The static slot rules work on any slot list, so a host parked without its
 * block can use the same rules.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.SlotContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The terminal's block: its slots (two drive bays, a CPU, two memory sockets and a network card)
 * and its place in the world. The computer itself, its kernel, battery and flash, is the
 * {@link HostedTerminal} kept by the server's {@link KernelRegistry}, which runs on while the chunk
 * is unloaded; this block is its view while loaded. Subclasses (the research lab) add slots, devices
 * and work of their own.
 */
public class TerminalBlockEntity extends BlockEntity
        implements ComputerHost, MenuProvider, SlotContainer, NetHost, MachinePowerInfo, ElectricLoad {

    /** Drive bays hold storage media or microcontrollers. */
    public static final int BAY_0 = 0, BAY_1 = 1, CPU = 2, MEMORY_0 = 3, MEMORY_1 = 4, NIC = 5;
    /**
     * The terminal's own slot count; a subclass's extra slots follow from this index on.
     */
    public static final int SLOTS = 6;

    /** Without a CPU the terminal runs its own 500 kHz logic board; without memory it has 64 KB. */
    public static final int BASE_CLOCK_HZ = 500_000;
    public static final int BASE_RAM_BYTES = 64 * 1024;
    /**
     * Base idle draw, to which each fitted part's idle draw is added; the base busy draw is used
     * only when no CPU is fitted.
     */
    public static final long BASE_IDLE_MILLIWATTS = 400L;
    public static final long BASE_BUSY_MILLIWATTS = 1_600L;
    public static final int RESISTANCE_MOHM = 12_000;

    private final NonNullList<ItemStack> items;
    private final int extra;
    /**
     * Every instance starts with a lone host, and onLoad swaps it for the registry's on a server;
     * a client copy keeps its lone host.
     */
    private HostedTerminal host = KernelRegistry.alone(new HostedTerminal(true), this);
    /**
     * Set by onChunkUnloaded so that setRemoved, which also runs when the chunk unloads, can tell
     * an unload from a broken block.
     */
    private boolean unloading;

    /** Power, load and switch for the screen. */
    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Index 0 is the online flag, 1 the draw in milliwatts, and 2 the stored energy in
                // whole joules; both are clamped because ContainerData holds ints, so
                // 5,000,000,000 mJ shows as 5,000,000.
                case 0 -> host.online() ? 1 : 0;
                case 1 -> (int) Math.min(Integer.MAX_VALUE, host.drawMilliwatts());
                case 2 -> (int) Math.min(Integer.MAX_VALUE, host.energy().storedMillijoules() / 1000);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {}

        @Override
        public int getCount() {
            return 3;
        }
    };

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        // The terminal's own factory: the registered type with no extra slots.
        this(ComputerContent.TERMINAL_ENTITY.get(), pos, state, 0);
    }

    /** A terminal with {@code extraSlots} slots after its own six. */
    protected TerminalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int extraSlots) {
        super(type, pos, state);
        this.extra = extraSlots;
        this.items = NonNullList.withSize(SLOTS + extraSlots, ItemStack.EMPTY);
    }

    // ---- what subclasses change ---------------------------------------------------------------

    /** Whether an extra slot (index SLOTS and up) takes the stack. */
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        return false;
    }

    protected MenuType<TerminalMenu> menuType() {
        return ComputerContent.TERMINAL_MENU.get();
    }

    /** The kind of machine the kernel reports. */
    public String kind() {
        return "terminal";
    }

    /** Devices the block itself puts on the bus. */
    protected void builtInDevices(List<Device> into) {}

    /** Called after each server tick with whether the computer was online. */
    protected void afterTick(ServerLevel level, boolean online) {}

    // ---- ticking and the registry --------------------------------------------------------------

    public static void tick(Level level, BlockPos pos, BlockState state, TerminalBlockEntity terminal) {
        // Client ticks are ignored; all stepping happens on the server.
        if (level instanceof ServerLevel server) terminal.serverTick(server);
    }

    public void serverTick(ServerLevel level) {
        // A host joined to the registry is stepped by it; a lone one is stepped here.
        if (!KernelRegistry.joined(host)) host.tickAlone();
        boolean online = host.online();
        BlockState state = getBlockState();
        // The block state is written only when the flag changes, not every tick; the hasProperty
        // check lets blocks without ONLINE use this entity. Flag 3 notifies neighbours and sends
        // the change to clients.
        if (state.hasProperty(TerminalBlock.ONLINE) && state.getValue(TerminalBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(TerminalBlock.ONLINE, online), 3);
        }
        // Screens are synced every tick, so open viewers follow the desktop even when no input
        // arrives.
        host.viewers.sync(level, this);
        afterTick(level, online);
        // The entity is marked dirty once every 20 game ticks, so the running kernel's state gets
        // saved without dirtying the chunk on every tick.
        if (level.getGameTime() % 20 == 0) setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The registry answers with the host this block should view from now on, and it is
        // assigned over the lone one.
        if (level instanceof ServerLevel server) host = KernelRegistry.of(server.getServer()).attach(this, host);
    }

    @Override
    public void onChunkUnloaded() {
        // The flag must be set before setRemoved runs later in this unload.
        unloading = true;
        if (level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).detach(this, host);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only a removal that is not part of an unload drops the host from the registry; an unload
        // has already detached it.
        if (!unloading && level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).remove(this, host);
    }

    public HostedTerminal host() {
        return host;
    }

    // ---- ComputerHost ----------------------------------------------------------------------------

    @Override
    public Kernel kernel() {
        return host.kernel();
    }

    @Override
    public boolean isOnline() {
        return host.online();
    }

    @Override
    public ContainerData screenData() {
        return screenData;
    }

    @Override
    public void toggleMasterPower() {
        host.toggleSwitch();
        setChanged();
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input to a computer that is offline is dropped before anything is recorded.
        if (!host.online()) return;
        Kernel kernel = kernel();
        // The sender is recorded as operator before the event is decoded and applied.
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        // Syncing at once lets the sender see the result without waiting for the next tick.
        if (player.level() instanceof ServerLevel server) host.viewers.sync(server, this);
    }

    /** The two drive bays. */
    @Override
    public Container driveBays() {
        // Returns a new view over slots 0 and 1 on each call, so writes to it land in this block's
        // items.
        return new ContainerView(this, BAY_0, 2);
    }

    @Override
    public boolean stillValid(Player player) {
        // The screen stays open only while this exact entity is still at its position and the
        // player is within 8 blocks of the block's centre (64 is 8 squared).
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                        worldPosition.getZ() + 0.5) <= 64.0;
    }

    // ---- menu ------------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        // The translation key follows kind(), for example block.melnevex_tech.terminal.
        return Component.translatable("block.melnevex_tech." + kind());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The viewer is registered before the menu is built, so the next sync reaches the new
        // screen.
        host.viewers.opened(player.getUUID());
        return new TerminalMenu(menuType(), id, inventory, this, "");
    }

    // ---- the machine's parts -----------------------------------------------------------------

    public ItemStack slot(int slot) {
        return items.get(slot);
    }

    /** The live slots. */
    public List<ItemStack> slots() {
        return items;
    }

    /** Puts a parked stack back without a change event (the host restoring its copy). */
    public void restoreSlot(int slot, ItemStack stack) {
        // Bypasses changed(), so the host is not woken and the block is not marked dirty.
        items.set(slot, stack);
    }

    public @Nullable DiskFilesystem media(int bay) {
        return media(items, bay);
    }

    public void setMedia(int bay, DiskFilesystem fs) {
        // Writes the filesystem into the bay's stack through the static rule; an invalid bay
        // changes nothing.
        setMedia(items, bay, fs);
        setChanged();
    }

    public int clockHz() {
        return clockHz(items);
    }

    public int ramBytes() {
        return ramBytes(items);
    }

    public long idleMilliwatts() {
        return idleMilliwatts(items);
    }

    /** The bus: the computer's own devices, this block's, those beside it and every device on its data networks. */
    public DeviceBus bus() {
        return host.machine().bus();
    }

    /** The block's own devices, those on the blocks touching it and those on the data networks touching it. */
    public List<DataNetwork.Found> found() {
        // The list runs in a fixed order: built-in devices at this block's position, then devices
        // on touching blocks, then every device on each touching data network.
        List<DataNetwork.Found> out = new ArrayList<>();
        List<Device> own = new ArrayList<>();
        builtInDevices(own);
        for (Device d : own) out.add(new DataNetwork.Found(d, worldPosition));
        if (level instanceof ServerLevel server) {
            for (Direction side : Direction.values()) {
                // Asked on the face that points back at the terminal; unloaded positions are skipped.
                BlockPos at = worldPosition.relative(side);
                // Each neighbour is asked on the face that points back, so the block east of the
                // terminal is asked on its west face; the isLoaded check keeps this from loading
                // chunks.
                Device d = server.isLoaded(at) ? server.getCapability(DeviceCapabilities.DEVICE, at, side.getOpposite()) : null;
                if (d != null) out.add(new DataNetwork.Found(d, at));
            }
            // networks() returns plain objects, so each one is cast back to a Grid.
            for (Object network : networks()) out.addAll(DataNetwork.found(server, (Grid) network));
        }
        return out;
    }

    /** The data networks touching the terminal on any side. */
    public List<Object> networks() {
        List<Object> out = new ArrayList<>();
        if (level instanceof ServerLevel server) {
            for (Direction side : Direction.values()) {
                BlockPos at = worldPosition.relative(side);
                if (!server.isLoaded(at)) continue;
                Grid network = DataNetwork.at(server, at);
                // A network that touches several faces is listed only once.
                if (network != null && !out.contains(network)) out.add(network);
            }
        }
        return out;
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // The face is ignored, so every side gives the same cards, and an offline computer offers
        // none.
        return host.online() ? host.machine().nics() : List.of();
    }

    // ---- slot rules shared with a parked host --------------------------------------------------

    /** What drive bay 0 or 1 holds; empty for any other bay or a short slot list. */
    private static ItemStack bayStack(List<ItemStack> slots, int bay) {
        // Only indices 0 and 1 count as bays, so bay 2 gives EMPTY even though slot 2 (the CPU)
        // exists.
        return bay >= 0 && bay < 2 && bay < slots.size() ? slots.get(bay) : ItemStack.EMPTY;
    }

    public static @Nullable DiskFilesystem media(List<ItemStack> slots, int bay) {
        ItemStack s = bayStack(slots, bay);
        // Null for an empty bay or a bay holding a microcontroller.
        return StorageMediaItem.isMedia(s) ? StorageMediaItem.filesystem(s) : null;
    }

    public static void setMedia(List<ItemStack> slots, int bay, DiskFilesystem fs) {
        // An out-of-range bay is ignored without any error.
        if (bay < 0 || bay >= 2 || bay >= slots.size()) return;
        StorageMediaItem.setFilesystem(slots.get(bay), fs);
    }

    public static String mediaKind(List<ItemStack> slots, int bay) {
        ItemStack s = bayStack(slots, bay);
        if (s.getItem() instanceof StorageMediaItem media) return media.kind();
        // The empty string covers an empty bay or any other item.
        return MicrocontrollerItem.is(s) ? "Chip" : "";
    }

    public static Machine.@Nullable Chip chip(List<ItemStack> slots, int bay) {
        ItemStack s = bayStack(slots, bay);
        if (!(s.getItem() instanceof MicrocontrollerItem chip)) return null;
        MicrocontrollerItem.Program p = MicrocontrollerItem.program(s);
        // A chip with no program reports an empty name and an empty source.
        return new Machine.Chip(chip.capacityBytes(), p == null ? "" : p.name(), p == null ? "" : p.source());
    }

    public static boolean burn(List<ItemStack> slots, int bay, String name, String source) {
        ItemStack s = bayStack(slots, bay);
        // The source's length in chars is compared with the chip's byte capacity: a 300-char
        // source on a 256-byte chip returns false and leaves the chip untouched.
        if (!(s.getItem() instanceof MicrocontrollerItem chip) || source.length() > chip.capacityBytes()) return false;
        MicrocontrollerItem.burn(s, new MicrocontrollerItem.Program(name, source));
        return true;
    }

    public static int clockHz(List<ItemStack> slots) {
        ItemStack cpu = part(slots, CPU, PartItem.Kind.CPU);
        // The cast relies on part() having checked the kind; without a CPU the base clock applies.
        return cpu.isEmpty() ? BASE_CLOCK_HZ : ((PartItem) cpu.getItem()).clockHz();
    }

    public static int ramBytes(List<ItemStack> slots) {
        int ram = 0;
        for (int slot : new int[]{MEMORY_0, MEMORY_1}) {
            ItemStack m = part(slots, slot, PartItem.Kind.RAM);
            if (!m.isEmpty()) ram += ((PartItem) m.getItem()).ramBytes();
        }
        // The base replaces fitted memory rather than adding to it: one 128 KB stick gives 128 KB,
        // not 192 KB, and the base applies only when the total is zero.
        return ram == 0 ? BASE_RAM_BYTES : ram;
    }

    public static long idleMilliwatts(List<ItemStack> slots) {
        long idle = BASE_IDLE_MILLIWATTS;
        for (int slot : new int[]{CPU, MEMORY_0, MEMORY_1, NIC}) {
            // Any PartItem in these slots adds its idle draw; with a CPU drawing 300 mW and
            // nothing else fitted, the total is 400 + 300 = 700 mW.
            if (slot < slots.size() && slots.get(slot).getItem() instanceof PartItem part) idle += part.idleMilliwatts();
        }
        return idle;
    }

    public static long busyMilliwatts(List<ItemStack> slots) {
        ItemStack cpu = part(slots, CPU, PartItem.Kind.CPU);
        // A fitted CPU's busy figure replaces the base busy draw instead of adding to it.
        return cpu.isEmpty() ? BASE_BUSY_MILLIWATTS : ((PartItem) cpu.getItem()).busyMilliwatts();
    }

    /** The network card, or null when the card slot is empty. */
    public static @Nullable ItemStack nicCard(List<ItemStack> slots) {
        ItemStack card = part(slots, NIC, PartItem.Kind.NIC);
        return card.isEmpty() ? null : card;
    }

    /** The fitted parts as the computer's status device reports them: slot, item and maker. */
    public static List<Object> parts(List<ItemStack> slots) {
        List<Object> out = new ArrayList<>();
        // Walks slots 2 to 5 (CPU to network card), so drive bays never appear, and stops early on
        // a short list.
        for (int slot = CPU; slot <= NIC && slot < slots.size(); slot++) {
            ItemStack s = slots.get(slot);
            if (s.isEmpty()) continue;
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("slot", SLOT_NAMES[slot]);
            part.put("item", s.getHoverName().getString());
            part.put("maker", Maker.of(s));
            out.add(part);
        }
        return out;
    }

    private static final String[] SLOT_NAMES = {"drive", "drive", "cpu", "memory", "memory", "network"};

    private static ItemStack part(List<ItemStack> slots, int slot, PartItem.Kind kind) {
        // A short list, for example a parked host's slots, counts as an empty slot.
        if (slot >= slots.size()) return ItemStack.EMPTY;
        ItemStack s = slots.get(slot);
        return PartItem.is(s, kind) ? s : ItemStack.EMPTY;
    }

    // ---- Container ---------------------------------------------------------------------------

    @Override
    public NonNullList<ItemStack> items() {
        return items;
    }

    @Override
    public void slotChanged(int slot) {
        changed();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case BAY_0, BAY_1 -> StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack);
            case CPU -> PartItem.is(stack, PartItem.Kind.CPU);
            case MEMORY_0, MEMORY_1 -> PartItem.is(stack, PartItem.Kind.RAM);
            case NIC -> PartItem.is(stack, PartItem.Kind.NIC);
            // An extra slot must lie within this entity's slot list, and the subclass decides what
            // it accepts.
            default -> slot < SLOTS + extra && extraSlotTakes(slot, stack);
        };
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public void clearContent() {
        items.clear();
        changed();
    }

    private void changed() {
        setChanged();
        // Waking the host lets the computer react to the changed parts at once.
        host.wake();
    }

    // ---- power -------------------------------------------------------------------------------

    /** Power comes in at any side but the front. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        BlockState state = getBlockState();
        // The front face refuses power: with the terminal facing north, a supply on its north side
        // gets null. A null side is accepted.
        if (side != null && state.hasProperty(TerminalBlock.FACING) && side == state.getValue(TerminalBlock.FACING)) return null;
        return this;
    }

    @Override
    public int resistanceMilliohms() {
        return RESISTANCE_MOHM;
    }

    @Override
    public int requestedMilliamps(int suppliedMillivolts) {
        // Asks for nothing while the switch is off, and also avoids dividing by zero volts.
        if (suppliedMillivolts <= 0 || !host.switchOn()) return 0;
        long want = idleMilliwatts() + busyMilliwatts(items);
        // Current sized for full load: at 2,000 mW and 12,000 mV this is 2,000,000 / 12,000 = 166
        // mA, capped at 1,000.
        int forLoad = (int) Math.min(1000L, want * 1000L / suppliedMillivolts);
        // While the battery is not full, 200 mA more is asked to charge it (166 becomes 366),
        // still capped at 1,000.
        return host.energy().isFull() ? forLoad : Math.min(1000, forLoad + 200);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        host.acceptElectricity(supply);
    }

    @Override
    public int supplyMillivolts() {
        return host.supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return host.currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return host.drawMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return host.energy().storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return host.energy().capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        // The checks run in order: switch off, then online (running on supply or buffered on
        // battery), then offline with an empty battery or still starting.
        if (!host.switchOn()) return "off";
        if (host.online()) return host.supplied() ? "running" : "buffered";
        return host.energy().isEmpty() ? "empty" : "starting";
    }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        // The host's state goes into the same output as the slots, so the computer is saved along
        // with the block.
        host.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clearing first leaves any slot missing from the save empty, because loadAllItems fills
        // only the slots it finds.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // Only a lone host takes its state from the save; a host joined to the registry keeps the
        // state it is already running with.
        if (!KernelRegistry.joined(host)) host.load(in);
    }
}
