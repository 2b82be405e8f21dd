/*
 * Runs routes, set from a computer on the bus, that move goods between endpoints; each subclass
 * supplies endpoints() and run(). The server tick pays the idle draw on every tick, and once every
 * 20 ticks it rebuilds the endpoint list and runs each route in list order, adding up what they
 * moved and setting the status. move is the shared transfer that run implementations call; it
 * moves each slot in its own transaction. Routes and the next route id are saved; status, the
 * moved amount and the endpoint count are recomputed each second.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.logistics.ItemControllerBlockEntity.Endpoint;
import com.melnevex.tech.logistics.ItemControllerBlockEntity.Status;
import com.melnevex.tech.machine.base.MachineData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The item controller and the fluid controller: routes (from one endpoint to another, optionally
 * filtered, so much a second) set from a computer on the bus, run once a second while power pays.
 * What an endpoint is and how a route moves its goods is each controller's own.
 */
public abstract class RouteControllerBlockEntity extends BackPoweredBlockEntity implements PipeController {

    /**
     * IDLE_MW is paid on every tick; CAPACITY_MJ is passed to the power buffer; MAX_ROUTES is
     * enforced by the "route" op.
     */
    public static final long IDLE_MW = 500;
    public static final long CAPACITY_MJ = 10_000;
    public static final int MAX_ROUTES = 16;

    /**
     * Routes run in insertion order, and each run reads the stored energy afresh, so earlier
     * routes are paid for first.
     */
    private final List<ItemRoute> routes = new ArrayList<>();
    /**
     * The next id only ever increments, so an id freed by unroute is not handed out again.
     */
    private int nextRoute = 1;
    private Status status = Status.NO_PIPES;
    private int moved;
    private int endpointCount;
    /** "item controller" or "fluid controller", and what its moved amount and route filter are. */
    private final String name, movedHelp, routeHelp;

    /**
     * Three values are appended after those that powerData builds from status; the menu reads them
     * by position.
     */
    public final MachineData data = powerData(() -> status)
            .add(() -> endpointCount)
            .add(routes::size)
            .add(() -> moved);

    protected RouteControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         String name, String movedHelp, String routeHelp) {
        super(type, pos, state, CAPACITY_MJ, 48_000, 500);
        this.name = name;
        this.movedHelp = movedHelp;
        this.routeHelp = routeHelp;
    }

    /** One second of a route: how much it moved. */
    protected abstract int run(ServerLevel level, List<Endpoint> all, ItemRoute route);

    // ---- endpoints and routes ---------------------------------------------------------------------

    /** The name an endpoint was given with a name tag, or "" for none. */
    @Override
    public String label(String key) {
        // Off the server there are no endpoints; on it, each call rescans the endpoints.
        if (!(level instanceof ServerLevel)) return "";
        for (Endpoint e : endpoints()) {
            if (e.id().equals(key)) return label(e);
        }
        return "";
    }

    /** The name tag of an endpoint already found, or "" for none (and off the server). */
    private String label(Endpoint e) {
        return level instanceof ServerLevel server ? NetworkNames.getOr(server, e.pos(), "") : "";
    }

    @Override
    public List<ItemControllerMenu.ShownRoute> shownRoutes() {
        List<ItemControllerMenu.ShownRoute> out = new ArrayList<>(routes.size());
        for (ItemRoute r : routes) out.add(new ItemControllerMenu.ShownRoute(r.from(), r.to(), r.filter(), r.perSecond()));
        return out;
    }

    /** The endpoint a reference names: its id, or the name it was given. */
    protected @Nullable Endpoint resolve(List<Endpoint> all, String ref) {
        // A match on an exact id wins over a match on a given name.
        for (Endpoint e : all) if (e.id().equals(ref)) return e;
        if (level instanceof ServerLevel server) {
            for (Endpoint e : all) if (NetworkNames.matches(NetworkNames.get(server, e.pos()), ref)) return e;
        }
        return null;
    }

    // ---- ticking -----------------------------------------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state) {
        // The idle draw is paid on every tick; this tick's result decides NO_POWER when the
        // controller's second comes round.
        boolean paid = payIdle(IDLE_MW);
        // Controllers act on different ticks: a controller whose position packs to -7 gets
        // floorMod 13 and acts on game ticks 13, 33, 53 and so on; floorMod keeps negative
        // positions within 0 to 19.
        if (level.getGameTime() % 20 != Math.floorMod(worldPosition.asLong(), 20)) return;
        List<Endpoint> all = endpoints();
        endpointCount = all.size();
        // The moved amount is reset every second, so it reports only the last second, and it stays
        // 0 when there is no power or no pipe.
        moved = 0;
        if (!paid) status = Status.NO_POWER;
        else if (all.isEmpty()) status = Status.NO_PIPES;
        else {
            for (ItemRoute r : routes) moved += run(level, all, r);
            status = moved > 0 ? Status.MOVING : Status.READY;
        }
        showLit(level, state, status == Status.MOVING);
    }

    /** Moves up to {@code budget} of what {@code movable} lets through, slot by slot, each whole or not at all. */
    protected static <R> int move(ResourceHandler<R> source, ResourceHandler<R> target, int budget, Predicate<R> movable) {
        int done = 0;
        // The loop stops once done reaches the budget, so a budget of 0 moves nothing.
        for (int i = 0; i < source.size() && done < budget; i++) {
            R resource = source.getResource(i);
            if (!movable.test(resource)) continue;
            // Each slot gets its own root transaction: if the target takes less than was
            // extracted, the transaction closes uncommitted and both sides roll back. For example,
            // 10 taken and 6 put moves nothing from that slot, and the loop goes on to the next
            // one.
            try (Transaction tx = Transaction.openRoot()) {
                int took = source.extract(i, resource, budget - done, tx);
                int put = took <= 0 ? 0 : target.insert(resource, took, tx);
                if (put > 0 && put == took) {
                    tx.commit();
                    done += put;
                }
            }
        }
        return done;
    }

    // ---- device ------------------------------------------------------------------------------------

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What it is doing and " + movedHelp + " in the last second."),
                OpSpec.of("endpoints", "The blocks on its pipes: id, block, name, tank, and for an item tank what it holds (item, count)."),
                OpSpec.of("routes", "The routes: id, from, to, filter, per_second."),
                OpSpec.of("route", "route(from, to, " + routeHelp + "): add a route; returns its id."),
                OpSpec.of("unroute", "unroute(id): remove a route."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                // The status reads in lower case, such as "no_power".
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
                    m.put("name", label(e));
                    m.put("tank", e.tank());
                    // Only item tanks report "holds"; any other endpoint gets just its tank flag.
                    if (level instanceof ServerLevel server && server.getBlockEntity(e.pos()) instanceof ItemTankBlockEntity) {
                        List<Object> holds = new ArrayList<>();
                        for (ItemTankMenu.Entry h : ItemTankMenu.contents(server, e.pos()))
                            holds.add(Map.of("item", BuiltInRegistries.ITEM.getKey(h.item().getItem()).toString(), "count", h.count()));
                        m.put("holds", holds);
                    }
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
                // The limit is checked before the arguments, so a full controller refuses every
                // new route.
                if (routes.size() >= MAX_ROUTES) throw new DeviceException("a controller holds at most " + MAX_ROUTES + " routes");
                String from = text(args, 0, "from"), to = text(args, 1, "to");
                // A missing filter, or one that is not a string, becomes "", which run treats as
                // accepting anything.
                String filter = args.size() > 2 && args.get(2) instanceof String s ? s : "";
                // Bus numbers arrive as Double values; the rate is cut to a whole number and
                // clamped to 1 to 64, defaulting to 8: 100.7 gives 64, and 0.5 gives 1. The
                // endpoints are not checked here; run resolves them each second and moves 0 when
                // one is missing.
                int perSecond = args.size() > 3 && args.get(3) instanceof Double d ? Math.clamp(d.longValue(), 1, 64) : 8;
                ItemRoute r = new ItemRoute(nextRoute++, from, to, filter, perSecond);
                routes.add(r);
                setChanged();
                yield r.id();
            }
            case "unroute" -> {
                // A missing id, or one that is not a number, becomes -1, which matches none of the
                // ids this class hands out (they start at 1), so the op returns false.
                int id = args.isEmpty() || !(args.getFirst() instanceof Double d) ? -1 : d.intValue();
                boolean removed = routes.removeIf(r -> r.id() == id);
                if (removed) setChanged();
                yield removed;
            }
            default -> throw new DeviceException("the " + name + " has no operation '" + op + "'");
        };
    }

    private static String text(List<Object> args, int i, String what) {
        // A blank string is refused the same as a missing one.
        if (i < args.size() && args.get(i) instanceof String s && !s.isBlank()) return s;
        throw new DeviceException("route needs " + what + ": an endpoint id or name");
    }

    // ---- saving --------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The next id is saved with the routes, so new ids do not collide with the ids of loaded
        // routes.
        out.putInt("NextRoute", nextRoute);
        out.store("Routes", ItemRoute.CODEC.listOf(), List.copyOf(routes));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Routes are cleared before reading, so a load replaces the list rather than adding to it.
        nextRoute = in.getIntOr("NextRoute", 1);
        routes.clear();
        in.read("Routes", ItemRoute.CODEC.listOf()).ifPresent(routes::addAll);
    }
}
