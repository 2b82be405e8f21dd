package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.host.HostedRouter;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.host.ViewerGate;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.rack.ConsoleTarget;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A four-port router block backed by a {@link HostedRouter}. It has no drive bays
 * and takes its power on the bottom face.
 */
public final class RouterBlockEntity extends BlockEntity implements ConsoleTarget, NetHost, MachinePowerInfo {

    /**
     * Port count used by summary(); face() maps ports 0 to 2 to the back and sides, and every
     * higher port to the top.
     */
    public static final int PORTS = 4;
    public static final int CLOCK_HZ = 1_000_000;
    public static final int RAM_BYTES = 64 * 1024;
    public static final int FLASH_BYTES = 16 * 1000;
    public static final long IDLE_MILLIWATTS = 3_000;
    public static final long BUSY_MILLIWATTS = 2_000;

    /**
     * The hosted router: a loose one from construction until {@link #onLoad}
     * attaches it to the server's {@link KernelRegistry}. Every method below
     * forwards to it.
     */
    private HostedRouter host;

    /** Screen slots: 0 switch on, 1 power supplied, 2 online (each 1 or 0). */
    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> host.switchOn() ? 1 : 0;
                case 1 -> host.power().supplied() ? 1 : 0;
                case 2 -> host.online() ? 1 : 0;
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

    /**
     * The host starts out loose, registered alone to this block, because no level or server exists
     * yet; onLoad swaps in the registry's copy.
     */
    public RouterBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.ROUTER_ENTITY.get(), pos, state);
        this.host = KernelRegistry.alone(new HostedRouter(), this);
    }

    /**
     * The face for network port {@code port}, relative to the block's facing:
     * 0 the back, 1 the clockwise side, 2 the counter-clockwise side, anything
     * else the top.
     */
    public Direction face(int port) {
        Direction front = getBlockState().getValue(RouterBlock.FACING);
        return switch (port) {
            case 0 -> front.getOpposite();
            case 1 -> front.getClockWise();
            case 2 -> front.getCounterClockWise();
            default -> Direction.UP;
        };
    }

    /**
     * Per server tick: run the host if no registry drives it, refresh viewers,
     * keep the LIT state in step with the host, and mark dirty once a second.
     */
    public void serverTick(ServerLevel level) {
        // A host joined to the registry is ticked by it; ticking it here as well would run it
        // twice per tick.
        if (!KernelRegistry.joined(host)) {
            host.tickAlone();
        }
        host.viewers.sync(level, this);
        boolean lit = host.online();
        BlockState state = getBlockState();
        // Flag 3 updates neighbours and sends the change to clients, so the lamp state shows. The
        // write only happens when LIT differs, which avoids a block update every tick.
        if (state.getValue(RouterBlock.LIT) != lit) level.setBlock(worldPosition, state.setValue(RouterBlock.LIT, lit), 3);
        // Game time advances by 20 ticks a second, so this marks the block dirty about once a
        // second instead of every tick.
        if (level.getGameTime() % 20 == 0) setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The registry may hand back a different host than the loose one, such as an existing live
        // host for this position. The field must take the returned value so later calls reach the
        // host that is actually ticked.
        if (level instanceof ServerLevel server) host = KernelRegistry.of(server.getServer()).attach(this, host);
    }

    private boolean unloading;

    /**
     * A chunk unload, not a block break: the host is detached rather than
     * removed, and {@code setRemoved} skips its removal.
     */
    @Override
    public void onChunkUnloaded() {
        // Set before the superclass call, because setRemoved may run after this and must see the
        // flag.
        unloading = true;
        if (level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).detach(this, host);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // An unloaded chunk keeps its host detached for a later reload, and a client level has no
        // registry; only a real removal on the server drops the host.
        if (unloading || !(level instanceof ServerLevel server)) return;
        KernelRegistry.of(server.getServer()).remove(this, host);
    }

    /** @return the hosted router behind this block. */
    public HostedRouter host() { return host; }

    /**
     * Power connects only on the bottom face; other faces, and a null side, get no terminal.
     */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) { return side == Direction.DOWN ? host.power() : null; }

    @Override public List<Nic> nics(@Nullable Direction face) { return host.ports(face); }
    public List<Nic> nics() { return host.machine().nics(); }

    /** The network name set for this position, else the block's translated name. */
    @Override
    public String name() {
        String fallback = Component.translatable("block.melnevex_tech.router").getString();
        // Named network positions are server data, so a client level always shows the translated
        // block name.
        return level instanceof ServerLevel s ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
    }

    @Override public ViewerGate viewers() { return host.viewers; }

    @Override public Kernel kernel() { return host.kernel(); }

    @Override public boolean isOnline() { return host.online(); }
    @Override public ContainerData screenData() { return screenData; }
    /** A router has no drive bays. */
    @Override public Container driveBays() { return new SimpleContainer(0); }

    /** The front power switch. */
    @Override public void toggleMasterPower() { host.toggleSwitch(); setChanged(); }

    @Override
    public void input(Player player, byte[] event) {
        // An offline router does not record the operator and does not resync its viewers.
        if (!host.online()) return; // a router that is off ignores input
        Kernel kernel = kernel();
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        // A resync right after the input lets viewers see the result without waiting for the next
        // tick.
        if (player.level() instanceof ServerLevel server) host.viewers.sync(server, this);
    }

    /**
     * Always false, so any open menu on this target closes at its next validity check.
     */
    @Override public boolean stillValid(Player player) { return false; }

    /** Power readouts, straight from the host's power terminal. */
    @Override public int supplyMillivolts() { return host.power().supplyMillivolts(); }
    @Override public int currentMilliamps() { return host.power().currentMilliamps(); }
    @Override public long powerMilliwatts() { return host.power().powerMilliwatts(); }
    @Override public long storedMillijoules() { return host.power().storedMillijoules(); }
    @Override public long capacityMillijoules() { return host.power().capacityMillijoules(); }
    @Override public String powerStatus() { return host.power().powerStatus(); }

    /** One-line summary: every port and its address, "-" where it has none. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        List<Nic> ports = nics();
        // Assumes nics() holds at least PORTS entries; fewer would throw an index error.
        for (int i = 0; i < PORTS; i++) {
            if (i > 0) out.append("  ");
            String address = ports.get(i).address();
            out.append(i + 1).append(": ").append(address.isEmpty() ? "-" : address);
        }
        return out.toString();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        host.save(out); // the host owns the record's layout
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A host already joined to the registry keeps its live state; only a
        // loose one reads the saved record.
        if (!KernelRegistry.joined(host)) host.load(in);
    }

}
