package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.machine.base.MachineData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The item controller: moves items along the item pipes touching it, between the blocks plugged
 * into those pipes (its endpoints), by routes: from one endpoint to another, optionally filtered,
 * at so many items a second. Routes are set from a computer on the bus. It runs on power from its
 * back; without power nothing moves.
 */
public final class ItemControllerBlockEntity extends BlockEntity implements PipeController, Device, MenuProvider {

    /** A block plugged into the controller's pipes: its id, its block, whether it is a tank, where. */
    public record Endpoint(String id, String block, boolean tank, BlockPos pos, Direction face) {}

    /** What the controller is doing. */
    public enum Status { MOVING, READY, NO_PIPES, NO_POWER }

    public static final long IDLE_MW = 500;
    /** What moving one item costs, in millijoules. */
    public static final long MJ_PER_ITEM = 20;
    public static final long CAPACITY_MJ = 10_000;
    public static final int MAX_ROUTES = 16;
    private static final int SUPPLY_WINDOW_TICKS = 12;

    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY_MJ);
    private final List<ItemRoute> routes = new ArrayList<>();
    private int nextRoute = 1;
    private Status status = Status.NO_PIPES;
    private int suppliedMv, suppliedMa, supplyTicks;
    private long drawMw;
    private int moved;
    private int endpointCount;

    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> drawMw / 100)
            .clamped(() -> energy.storedMillijoules() / 1_000)
            .clamped(() -> CAPACITY_MJ / 1_000)
            .flag(() -> supplyTicks > 0)
            .add(() -> endpointCount)
            .add(routes::size)
            .add(() -> moved);

    public ItemControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.CONTROLLER_ENTITY.get(), pos, state);
    }

    /** The id an endpoint at {@code pos} goes by: stable for the position. */
    public static String endpointId(BlockPos pos) {
        return "e" + Long.toString(pos.asLong() & Long.MAX_VALUE, 36);
    }

    // ---- endpoints and routes ---------------------------------------------------------------------

    @Override
    public List<Endpoint> endpoints() {
        List<Endpoint> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) return out;
        List<Grid> seen = new ArrayList<>();
        for (Direction d : Direction.values()) {
            Grid grid = GridManager.of(server).get(LogisticsGrids.ITEM_PIPES, worldPosition.relative(d));
            if (grid == null || seen.contains(grid)) continue;
            seen.add(grid);
            LongIterator it = grid.nodes().iterator();
            while (it.hasNext()) {
                BlockPos pipe = BlockPos.of(it.nextLong());
                BlockState state = server.getBlockState(pipe);
                if (!(state.getBlock() instanceof ItemPipeBlock)) continue;
                for (Direction side : Direction.values()) {
                    if (state.getValue(ItemPipeBlock.SIDES.get(side)) != PipeSide.BLOCK) continue;
                    BlockPos at = pipe.relative(side);
                    if (at.equals(worldPosition) || !server.isLoaded(at)) continue;
                    if (server.getCapability(Capabilities.Item.BLOCK, at, side.getOpposite()) == null) continue;
                    Block block = server.getBlockState(at).getBlock();
                    String id = endpointId(at);
                    if (out.stream().anyMatch(e -> e.id().equals(id))) continue;
                    out.add(new Endpoint(id, BuiltInRegistries.BLOCK.getKey(block).toString(),
                            block instanceof ItemTankBlock, at, side.getOpposite()));
                }
            }
        }
        return out;
    }

    /** The name an endpoint was given with a name tag, or "" for none. */
    @Override
    public String label(String key) {
        if (!(level instanceof ServerLevel server)) return "";
        for (Endpoint e : endpoints()) {
            if (e.id().equals(key)) return NetworkNames.getOr(server, e.pos(), "");
        }
        return "";
    }

    @Override
    public List<ItemControllerMenu.ShownRoute> shownRoutes() {
        List<ItemControllerMenu.ShownRoute> out = new ArrayList<>(routes.size());
        for (ItemRoute r : routes) out.add(new ItemControllerMenu.ShownRoute(r.from(), r.to(), r.filter(), r.perSecond()));
        return out;
    }

    public List<ItemRoute> routes() {
        return List.copyOf(routes);
    }

    /** The endpoint a reference names: its id, or the name it was given. */
    private @Nullable Endpoint resolve(List<Endpoint> all, String ref) {
        for (Endpoint e : all) if (e.id().equals(ref)) return e;
        if (level instanceof ServerLevel server) {
            for (Endpoint e : all) if (NetworkNames.matches(NetworkNames.get(server, e.pos()), ref)) return e;
        }
        return null;
    }

    // ---- ticking -----------------------------------------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state) {
        if (supplyTicks > 0) {
            energy.receivePower((long) suppliedMv * suppliedMa / 1_000, 1);
            supplyTicks--;
        }
        boolean paid = energy.consumePower(IDLE_MW, 1);
        drawMw = paid ? IDLE_MW : 0;
        if (level.getGameTime() % 20 != Math.floorMod(worldPosition.asLong(), 20)) return;
        List<Endpoint> all = endpoints();
        endpointCount = all.size();
        moved = 0;
        if (!paid) status = Status.NO_POWER;
        else if (all.isEmpty()) status = Status.NO_PIPES;
        else {
            for (ItemRoute r : routes) moved += run(level, all, r);
            status = moved > 0 ? Status.MOVING : Status.READY;
        }
        boolean lit = status == Status.MOVING;
        if (state.hasProperty(AbstractFurnaceBlock.LIT) && state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** One second of a route: up to its budget of matching items, as far as power pays. */
    private int run(ServerLevel level, List<Endpoint> all, ItemRoute route) {
        Endpoint from = resolve(all, route.from()), to = resolve(all, route.to());
        if (from == null || to == null || from == to) return 0;
        ResourceHandler<ItemResource> source = level.getCapability(Capabilities.Item.BLOCK, from.pos(), from.face());
        ResourceHandler<ItemResource> target = level.getCapability(Capabilities.Item.BLOCK, to.pos(), to.face());
        if (source == null || target == null) return 0;
        int affordable = (int) Math.min(Integer.MAX_VALUE, energy.storedMillijoules() / MJ_PER_ITEM);
        int budget = Math.min(route.perSecond(), affordable);
        int done = 0;
        for (int i = 0; i < source.size() && done < budget; i++) {
            ItemResource resource = source.getResource(i);
            if (resource.isEmpty() || !route.accepts(resource)) continue;
            try (Transaction tx = Transaction.openRoot()) {
                int took = source.extract(i, resource, budget - done, tx);
                int put = took <= 0 ? 0 : target.insert(resource, took, tx);
                if (put > 0 && put == took) {
                    tx.commit();
                    done += put;
                }
            }
        }
        if (done > 0) energy.consumePower(done * MJ_PER_ITEM * 20L, 1);
        return done;
    }

    // ---- device ------------------------------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        return new DeviceInfo(endpointId(worldPosition), "item_controller", "Item controller");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What it is doing and what it moved in the last second."),
                OpSpec.of("endpoints", "The blocks on its pipes: id, block, name, tank."),
                OpSpec.of("routes", "The routes: id, from, to, filter, per_second."),
                OpSpec.of("route", "route(from, to, filter, per_second): add a route; returns its id."),
                OpSpec.of("unroute", "unroute(id): remove a route."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", status.name().toLowerCase(Locale.ROOT));
                out.put("moved", moved);
                out.put("endpoints", endpointCount);
                yield out;
            }
            case "endpoints" -> {
                List<Object> out = new ArrayList<>();
                for (Endpoint e : endpoints()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", e.id());
                    m.put("block", e.block());
                    m.put("name", label(e.id()));
                    m.put("tank", e.tank());
                    out.add(m);
                }
                yield out;
            }
            case "routes" -> {
                List<Object> out = new ArrayList<>();
                for (ItemRoute r : routes) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", r.id());
                    m.put("from", r.from());
                    m.put("to", r.to());
                    m.put("filter", r.filter());
                    m.put("per_second", r.perSecond());
                    out.add(m);
                }
                yield out;
            }
            case "route" -> {
                if (routes.size() >= MAX_ROUTES) throw new DeviceException("a controller holds at most " + MAX_ROUTES + " routes");
                String from = text(args, 0, "from"), to = text(args, 1, "to");
                String filter = args.size() > 2 && args.get(2) instanceof String s ? s : "";
                int perSecond = args.size() > 3 && args.get(3) instanceof Double d ? (int) Math.clamp(d.longValue(), 1, 64) : 8;
                ItemRoute r = new ItemRoute(nextRoute++, from, to, filter, perSecond);
                routes.add(r);
                setChanged();
                yield r.id();
            }
            case "unroute" -> {
                int id = args.isEmpty() || !(args.getFirst() instanceof Double d) ? -1 : d.intValue();
                boolean removed = routes.removeIf(r -> r.id() == id);
                if (removed) setChanged();
                yield removed;
            }
            default -> throw new DeviceException("the item controller has no operation '" + op + "'");
        };
    }

    private static String text(List<Object> args, int i, String what) {
        if (i < args.size() && args.get(i) instanceof String s && !s.isBlank()) return s;
        throw new DeviceException("route needs " + what + ": an endpoint id or name");
    }

    // ---- power -------------------------------------------------------------------------------------

    /** Power comes in at the back. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        BlockState state = getBlockState();
        return side != null && state.hasProperty(AbstractFurnaceBlock.FACING)
                && side == state.getValue(AbstractFurnaceBlock.FACING).getOpposite() ? terminal : null;
    }

    private final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int resistanceMilliohms() {
            return energy.isFull() ? 0 : 48_000;
        }

        @Override
        public int requestedMilliamps(int suppliedMillivolts) {
            return energy.isFull() || suppliedMillivolts <= 0 ? 0 : 500;
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            if (supply.millivolts() <= 0 || supply.milliamps() <= 0) return;
            suppliedMv = supply.millivolts();
            suppliedMa = supply.milliamps();
            supplyTicks = SUPPLY_WINDOW_TICKS;
        }
    };

    // ---- menu and saving -----------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ItemControllerMenu(id, inventory, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putLong("Energy", energy.storedMillijoules());
        out.putInt("NextRoute", nextRoute);
        out.store("Routes", ItemRoute.CODEC.listOf(), List.copyOf(routes));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
        nextRoute = in.getIntOr("NextRoute", 1);
        routes.clear();
        in.read("Routes", ItemRoute.CODEC.listOf()).ifPresent(routes::addAll);
    }
}
