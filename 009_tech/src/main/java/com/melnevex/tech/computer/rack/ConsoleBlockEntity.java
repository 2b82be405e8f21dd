package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A console block that opens the desktop of a rack chassis or router it can reach, either directly through a touching
 * block or through the data networks at its faces.
 */
public final class ConsoleBlockEntity extends BlockEntity implements MachinePowerInfo {

    /** While someone watches a chassis through the console, the console draws this much of its own. */
    public static final long SCREEN_MILLIWATTS = 3_000;

    /** The console's own power store, connected on the side opposite its facing. */
    private final MachinePower power = new MachinePower(12_000, 250);
    /** Index of the chosen target, so the GUI reopens where it was left. */
    private int selected;
    /**
     * Set only when watchers were present and the power store could not cover the screen draw this
     * tick; read by hasPower, so a starved console refuses to open and its open views fail
     * stillValid.
     */
    private boolean starved;

    public ConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(RackContent.CONSOLE_ENTITY.get(), pos, state);
    }

    /** Server tick: draw from the power port while anyone watches. Keeps NO network: {@link #reachable}
     *  consults the live cables at the moment it is asked, never a stored list. */
    public void serverTick(ServerLevel level) {
        boolean viewed = viewers(level) > 0;
        // The store is run every tick, with zero demand when nobody watches, so supply and stored
        // energy stay current even while idle.
        boolean covered = power.run(viewed ? SCREEN_MILLIWATTS : 0);
        starved = viewed && !covered;
    }

    /** Desktop sessions currently viewing a chassis through this console. */
    private int viewers(ServerLevel level) {
        int n = 0;
        for (ServerPlayer p : level.players()) {
            // Only sessions whose view belongs to this very console count; a desktop opened on the
            // same chassis through another console draws nothing here.
            if (p.containerMenu instanceof TerminalMenu m && m.host() instanceof View v && v.console() == this) {
                n++;
            }
        }
        return n;
    }

    /** True while the console is supplied or has stored energy, and did not run short while being watched. */
    public boolean hasPower() {
        return !starved && (power.supplied() || power.storedMillijoules() > 0);
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power is offered on the back face alone; a null side or any other face gets no terminal.
        return side != null && side == getBlockState().getValue(ConsoleBlock.FACING).getOpposite() ? power : null;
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

    /** 
     * Every chassis and router this console can currently reach, computed fresh from the blocks and cable networks at
     * the faces it touches. Nothing is stored: unplug the cable and the target vanishes from this list on the next call.
     * Racks and routers are found both directly next to the console and at every loaded plug of each touching network.
     */
    public List<ConsoleTarget> reachable() {
        List<ConsoleTarget> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        List<ServerRackBlockEntity> racks = new ArrayList<>();
        List<ConsoleTarget> routers = new ArrayList<>();
        List<Grid> networks = new ArrayList<>();
        Direction front = getBlockState().getValue(ConsoleBlock.FACING);
        for (Direction side : Direction.values()) {
            // The front face is not searched.
            if (side == front) {
                continue;
            }
            BlockPos at = worldPosition.relative(side);
            if (!server.isLoaded(at)) {
                continue;
            }
            addRack(server, at, racks);
            addRouter(server, at, routers);
            Grid network = DataNetwork.at(server, at);
            // Two faces can touch the same network; each network is listed once so its plugs are
            // walked only once.
            if (network != null && !networks.contains(network)) {
                networks.add(network);
            }
        }
        for (Grid network : networks) {
            for (DataNetwork.Plug plug : DataNetwork.plugs(server, network)) {
                if (!server.isLoaded(plug.pos())) {
                    // Skipped, not walked through: a plug in an unloaded chunk is part of the network but nobody to ask.
                    continue;
                }
                addRack(server, plug.pos(), racks);
                addRouter(server, plug.pos(), routers);
            }
        }
        for (ServerRackBlockEntity rack : racks) {
            // A rack holds bays 0 to 3; empty bays yield no chassis and are left out, so list
            // positions shift when a chassis is pulled.
            for (int bay = 0; bay < 4; bay++) {
                RackChassis c = rack.chassis(bay);
                if (c != null) {
                    out.add(c);
                }
            }
        }
        // Routers come after all chassis.
        out.addAll(routers);
        return out;
    }

    private static void addRouter(ServerLevel level, BlockPos at, List<ConsoleTarget> routers) {
        // A block entity counts as a router only when it is both a ComputerHost and a
        // ConsoleTarget; the same router seen directly and through a network is kept once.
        if (level.getBlockEntity(at) instanceof ComputerHost router && router instanceof ConsoleTarget t && !routers.contains(t)) {
            routers.add(t);
        }
    }

    private static void addRack(ServerLevel level, BlockPos at, List<ServerRackBlockEntity> racks) {
        BlockState state = level.getBlockState(at);
        if (!(state.getBlock() instanceof ServerRackBlock)) {
            return;
        }
        // Either half of the tall rack may be the face in touch; the entity lives on the lower one.
        BlockPos base = state.getValue(ServerRackBlock.HALF) == DoubleBlockHalf.UPPER ? at.below() : at;
        if (level.getBlockEntity(base) instanceof ServerRackBlockEntity rack && !racks.contains(rack)) {
            racks.add(rack);
        }
    }

    /** Opens the desktop on the selected chassis. Refuses when the console is dark or nothing is reachable. */
    public void open(ServerPlayer player) {
        if (!hasPower()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.console.no_power"));
            return;
        }
        List<ConsoleTarget> all = reachable();
        if (all.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.console.none"));
            return;
        }
        // floorMod wraps the stored index into range, so stepping back from 0 lands on the last
        // target and a shrunken list never gives an out-of-range index; with 3 targets, -1 becomes
        // 2 and 4 becomes 1.
        selected = Math.floorMod(selected, all.size());
        setChanged();
        ConsoleTarget chassis = all.get(selected);
        View view = new View(chassis);
        // The header is shown 1-based, e.g. "2 of 3".
        String source = Component.translatable("gui.melnevex_tech.console.source", selected + 1, all.size(), chassis.name()).getString();
        // Drop this player from the target's viewer list before the menu opens.
        chassis.viewers().forget(player.getUUID());
        player.openMenu(
                new SimpleMenuProvider((id, inventory, p) -> new TerminalMenu(RackContent.CONSOLE_MENU.get(), id, inventory, view, source),
                        Component.translatable("block.melnevex_tech.console")),
                // Sends the opening state of the view to the client.
                buf -> TerminalMenu.writeOpening(buf, worldPosition, view, source));
    }

    /** Steps the selected chassis and opens the desktop on the new one. */
    private void step(ServerPlayer player, int by) {
        selected += by;
        setChanged();
        // Reopening is deferred to the server's task queue rather than done inside the button
        // handler of the menu being replaced.
        player.level().getServer().execute(() -> open(player));
    }

    /**
     * One reachable target, presented as the console's machine. It stays valid only while the console is present,
     * close, powered and still reaches the target.
     */
    final class View implements ComputerHost {
        private final ConsoleTarget chassis;

        View(ConsoleTarget chassis) {
            this.chassis = chassis;
        }

        ConsoleBlockEntity console() {
            return ConsoleBlockEntity.this;
        }

        @Override
        public Kernel kernel() {
            return chassis.kernel();
        }
        @Override
        public boolean isOnline() {
            return chassis.isOnline();
        }
        @Override
        public ContainerData screenData() {
            return chassis.screenData();
        }
        @Override
        public void toggleMasterPower() {
            chassis.toggleMasterPower();
        }

        @Override
        public void input(Player player, byte[] event) {
            chassis.input(player, event);
        }
        @Override
        public Container driveBays() {
            return new SimpleContainer(0);
        }
        @Override
        public ComputerHost target() {
            return chassis;
        }

        @Override
        public boolean stillValid(Player player) {
            // Every check reruns each time it is asked, including the full reachable search, so
            // unplugging a cable or losing power closes the desktop.
            return !isRemoved() && level != null
                    && level.getBlockEntity(worldPosition) == ConsoleBlockEntity.this
                    && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                            worldPosition.getZ() + 0.5) <= 64
                    && hasPower()
                    && reachable().contains(chassis);
        }

        @Override
        public boolean button(Player player, int id) {
            if (!(player instanceof ServerPlayer sp)) {
                return false;
            }
            // 1 steps to the previous target, 2 to the next.
            if (id == 1) {
                step(sp, -1);
                return true;
            }
            if (id == 2) {
                step(sp, 1);
                return true;
            }
            return false;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Selected", selected);
        power.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing value starts at the first target; any stored value is wrapped into range on
        // the next open.
        selected = in.getIntOr("Selected", 0);
        power.load(in);
    }
}
