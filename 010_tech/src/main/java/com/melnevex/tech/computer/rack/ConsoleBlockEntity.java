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
 * A console that shows the screen of one computer it can reach. Opening it
 * shows the selected target; the menu's buttons step through every rack chassis
 * and router reachable from its non-front faces, directly or through the plugs
 * on the data networks touching those faces. It draws power only while someone
 * has it open.
 *
 * <p>Driving is {@link TerminalMenu}'s, so input works as it does at the
 * chassis itself.
 */
public final class ConsoleBlockEntity extends BlockEntity implements MachinePowerInfo {

    /** Draw while at least one player has the console open. */
    public static final long SCREEN_MILLIWATTS = 250L * 12L;

    /**
     * Holds up to 12,000 mJ and takes at most 250 per tick. The draw above is 250 × 12 = 3000 mW,
     * the same figure at a finer unit.
     */
    private final MachinePower power = new MachinePower(12_000L, 250);

    /** Index into the reachable targets, so the console comes back to where it
     *  was left. Reduced modulo however many are there when opened. */
    private int selected;

    /**
     * Set only when someone is watching and the supply could not cover the draw. It also closes
     * open menus, because stillValid checks hasPower.
     */
    private boolean starved;

    public ConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(RackContent.CONSOLE_ENTITY.get(), pos, state);
    }

    /** One screen costs the same whether one person or ten are watching, so the
     *  draw is "nobody is looking" or "somebody is". */
    public void serverTick(ServerLevel level) {
        // Counts every server player each tick, so the cost grows with player count and not with
        // console count.
        boolean viewed = viewers(level) > 0;
        long drawn = viewed ? SCREEN_MILLIWATTS : 0;
        // An unwatched console draws nothing, so it is never starved, even with an empty buffer.
        starved = !power.run(drawn) && viewed;
    }

    private int viewers(ServerLevel level) {
        int n = 0;
        for (ServerPlayer p : level.players()) {
            // Only menus whose host is a View of this very console count. A terminal open on the
            // chassis itself does not keep the console powered.
            if (p.containerMenu instanceof TerminalMenu m && m.host() instanceof View v
                    && v.console() == this) {
                n++;
            }
        }
        return n;
    }

    public boolean hasPower() {
        // A buffer with charge left keeps the console usable even after supply stops, until
        // starved is set.
        return !starved && (power.supplied() || power.storedMillijoules() > 0);
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power is taken only on the back face.
        return side != null && side == getBlockState().getValue(ConsoleBlock.FACING).getOpposite()
                ? power : null;
    }

    @Override public int supplyMillivolts() { return power.supplyMillivolts(); }
    @Override public int currentMilliamps() { return power.currentMilliamps(); }
    @Override public long powerMilliwatts() { return power.powerMilliwatts(); }
    @Override public long storedMillijoules() { return power.storedMillijoules(); }
    @Override public long capacityMillijoules() { return power.capacityMillijoules(); }
    @Override public String powerStatus() { return power.powerStatus(); }

    /** Every rack chassis and router this console can reach, chassis first. */
    public List<ConsoleTarget> reachable() {
        List<ConsoleTarget> out = new ArrayList<>();
        // On the client this always returns an empty list, so clients never compute targets.
        if (!(level instanceof ServerLevel server)) return out;

        List<ServerRackBlockEntity> racks = new ArrayList<>();
        List<ConsoleTarget> routers = new ArrayList<>();
        List<Grid> networks = new ArrayList<>();

        // Anything against one of the five sides it is not facing, and the data
        // network running past each of them.
        Direction front = getBlockState().getValue(ConsoleBlock.FACING);
        for (Direction d : Direction.values()) {
            if (d == front) continue;
            BlockPos there = worldPosition.relative(d);
            // Unloaded neighbours are skipped, because reading their block state could load or
            // generate chunks.
            if (!server.isLoaded(there)) continue;
            addRack(server, there, racks);
            addRouter(server, there, routers);
            // The same network can touch several faces, so it is collected once to avoid walking
            // its plugs twice.
            Grid g = DataNetwork.at(server, there);
            if (g != null && !networks.contains(g)) networks.add(g);
        }

        // A plug on any of those networks reaches whatever that plug is on too.
        for (Grid g : networks) {
            for (DataNetwork.Plug plug : DataNetwork.plugs(server, g)) {
                // A plug can sit in an unloaded chunk even when its network is known.
                if (!server.isLoaded(plug.pos())) continue;
                addRack(server, plug.pos(), racks);
                addRouter(server, plug.pos(), routers);
            }
        }

        for (ServerRackBlockEntity rack : racks) {
            // Empty bays are left out. An index that counts only filled bays moves to another
            // chassis when a bay is filled or emptied.
            for (int bay = 0; bay < 4; bay++) {
                RackChassis c = rack.chassis(bay);
                if (c != null) out.add(c);
            }
        }
        // Routers come after all rack chassis.
        out.addAll(routers);
        return out;
    }

    private static void addRouter(ServerLevel level, BlockPos at, List<ConsoleTarget> routers) {
        // Duplicates are skipped, since one router can be both a neighbour and a plug.
        if (level.getBlockEntity(at) instanceof ConsoleTarget r && !routers.contains(r)) {
            routers.add(r);
        }
    }

    private static void addRack(ServerLevel level, BlockPos at, List<ServerRackBlockEntity> racks) {
        BlockState st = level.getBlockState(at);
        if (!(st.getBlock() instanceof ServerRackBlock)) return;
        // Whichever half was found, the rack lives at its base.
        BlockPos base = st.getValue(ServerRackBlock.HALF) == DoubleBlockHalf.UPPER ? at.below() : at;
        // The list check keeps a rack found by both halves, or by several routes, to one entry, so
        // its chassis are not listed twice.
        if (level.getBlockEntity(base) instanceof ServerRackBlockEntity rack && !racks.contains(rack)) {
            racks.add(rack);
        }
    }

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
        // floorMod keeps the index in range even when stepping back has taken it negative. For
        // example, -1 with 3 targets gives 2, and 5 with 3 gives 2.
        selected = Math.floorMod(selected, all.size());
        setChanged();
        // The chosen target is fixed for the life of this menu. Later changes in reach close the
        // menu through stillValid rather than retargeting it.
        ConsoleTarget chassis = all.get(selected);
        View view = new View(chassis);
        // The label is rebuilt on each open.
        String label = Component.translatable("gui.melnevex_tech.console.source",
                selected + 1, all.size(), chassis.name()).getString();
        // The target is told about the viewer before the menu opens, so its sync reaches this
        // player.
        chassis.viewers().opened(player.getUUID());
        player.openMenu(
                new SimpleMenuProvider((id, inventory, p) ->
                        new TerminalMenu(RackContent.CONSOLE_MENU.get(), id, inventory, view, label),
                        Component.translatable("block.melnevex_tech.console")),
                buf -> TerminalMenu.writeOpening(buf, worldPosition, view, label));
    }

    private void step(ServerPlayer player, int by) {
        // Only the raw index changes here. It is wrapped into range when the menu reopens.
        selected += by;
        setChanged();
        // Reopened as a later server task, with the new selection.
        player.level().getServer().execute(() -> open(player));
    }

    /** What a {@link TerminalMenu} drives: forwards to the selected target. */
    final class View implements ComputerHost {
        private final ConsoleTarget chassis;

        View(ConsoleTarget chassis) { this.chassis = chassis; }

        ConsoleBlockEntity console() { return ConsoleBlockEntity.this; }

        @Override public Kernel kernel() { return chassis.kernel(); }
        @Override public boolean isOnline() { return chassis.isOnline(); }
        @Override public ContainerData screenData() { return chassis.screenData(); }
        @Override public void toggleMasterPower() { chassis.toggleMasterPower(); }
        @Override public void input(Player player, byte[] event) { chassis.input(player, event); }

        /** It has no bays of its own. */
        @Override public Container driveBays() { return new SimpleContainer(0); }

        @Override public ComputerHost target() { return chassis; }

        /**
         * This runs for each open menu on every check and rebuilds the whole reachable list each
         * time, walking networks.
         */
        @Override public boolean stillValid(Player player) {
            // The console has to be there, in reach, powered, and the target
            // still reachable from it.
            return !isRemoved() && level != null
                    && level.getBlockEntity(worldPosition) == ConsoleBlockEntity.this
                    && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                            worldPosition.getZ() + 0.5) <= 64.0
                    && hasPower()
                    && reachable().contains(chassis);
        }

        @Override public boolean button(Player player, int id) {
            if (!(player instanceof ServerPlayer sp)) return false;
            // 1 steps to the previous target, 2 to the next.
            if (id == 1) { step(sp, -1); return true; }
            if (id == 2) { step(sp, 1); return true; }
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
        // A saved value that is out of range is harmless, because open wraps it.
        selected = in.getIntOr("Selected", 0);
        power.load(in);
    }
}
