/*
 * A research terminal block entity that studies its owner's active research. Each server tick,
 * `afterTick` calls `research`, which checks the ledger for the active research and the sample
 * slot, adds points (more with a booster, which is used up over time) and reports a finished
 * research as a toast. The inner `ResearchDevice` is the computer-facing side: it lists
 * researches, reports status and starts or stops work through the shared `ResearchLedger`. The
 * `researching` flag set by each tick also raises the clock penalty and the power draw. The owner
 * is saved with the block and must be set before either side does anything.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A terminal that studies researches for its owner. Its {@link #device} lists researches, reports
 * status and starts or stops work; work advances while the lab is online and holds the active
 * research's sample. A booster in the booster slot speeds study and is used up over time.
 */
public final class ResearchLabBlockEntity extends TerminalBlockEntity {

    /**
     * Indices of the sample and booster slots, checked by `extraSlotTakes` and read in `research`.
     */
    public static final int SAMPLE = 6;
    public static final int BOOSTER = 7;

    /** The lab's draw beyond idling — the work of studying, in milliwatts. */
    public static final long RESEARCH_MW = 10_000L;

    /** Work a sample-equipped lab adds per tick, before boosters. */
    public static final int POINTS = 4;

    /** Boosted points banked between boosters spent. */
    public static final int BOOSTER_EVERY = 800;

    /**
     * Null until `setOwner` runs; ticks do nothing while it is null, and device calls throw.
     */
    private @Nullable UUID owner;
    private String ownerName = "";
    /**
     * Recomputed every tick by `research` and never saved.
     */
    private boolean researching;
    /**
     * Boosted points banked toward using up the next booster item; saved so the count survives a
     * reload.
     */
    private int boosterPoints;

    public ResearchLabBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ResearchContent.LAB_ENTITY.get(), pos, state, 2);
    }

    /** Whether {@code stack} is one of the study samples. */
    public static boolean isSample(ItemStack stack) {
        // Any research's sample is accepted, not only the active one's, so a sample can be loaded
        // before its research is started.
        for (Research r : Research.all()) {
            if (stack.is(r.sample().get())) {
                return true;
            }
        }
        return false;
    }

    /** Study speed added by {@code stack} in the booster slot. */
    public static double boost(ItemStack stack) {
        // Any item not listed here returns 0, which makes `extraSlotTakes` refuse it.
        if (stack.is(Items.REDSTONE)) {
            return 0.25;
        }
        if (stack.is(Items.LAPIS_LAZULI)) {
            return 0.5;
        }
        if (stack.is(Items.AMETHYST_SHARD)) {
            return 1.0;
        }
        return 0.0;
    }

    @Override
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        // Slot 6 takes only samples and slot 7 only boosters; any other extra slot refuses
        // everything.
        return slot == SAMPLE ? isSample(stack) : slot == BOOSTER && boost(stack) > 0.0;
    }

    @Override
    protected MenuType<TerminalMenu> menuType() {
        return ResearchContent.LAB_MENU.get();
    }

    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().name();
        // Marks the entity changed so the new owner is saved.
        setChanged();
    }

    public @Nullable UUID owner() {
        return owner;
    }

    @Override
    public String kind() {
        return "research_lab";
    }

    @Override
    public int clockHz() {
        // Studying takes a quarter of the clock.
        return researching ? super.clockHz() * 3 / 4 : super.clockHz();
    }

    @Override
    public long idleMilliwatts() {
        // The extra 10,000 mW is drawn only on ticks when study actually ran.
        return super.idleMilliwatts() + (researching ? RESEARCH_MW : 0);
    }

    @Override
    protected void builtInDevices(List<Device> into) {
        into.add(device);
    }

    @Override
    protected void afterTick(ServerLevel level, boolean online) {
        // The old flag is captured before `research` resets it, so watchers are signalled only
        // when study starts, stops or finishes, not on every tick.
        boolean was = researching;
        boolean finished = research(level, online);
        if (finished || was != researching) {
            signal.changed();
        }
    }

    private boolean research(ServerLevel level, boolean online) {
        // Cleared first so that any early return leaves the lab idle for this tick.
        researching = false;
        if (!online || owner == null) {
            return false;
        }
        ResearchLedger ledger = ResearchLedger.of(level.getServer());
        Research r = Research.byId(ledger.player(owner).active());
        // A missing or unknown active id, or a sample that doesn't match the active research,
        // stops study without error.
        if (r == null || !slot(SAMPLE).is(r.sample().get())) {
            return false;
        }
        researching = true;

        ItemStack booster = slot(BOOSTER);
        double b = boost(booster);
        // Four base points are scaled by the boost: none gives 4, redstone 5, lapis 6 and amethyst
        // 8 per tick.
        int points = (int) Math.round(POINTS * (1.0 + b));
        if (b > 0.0) {
            // Only boosted ticks count; at 5 points per tick a redstone item lasts 160 ticks, and
            // any excess over 800 is dropped at the reset.
            boosterPoints += points;
            if (boosterPoints >= BOOSTER_EVERY) {
                boosterPoints = 0;
                booster.shrink(1);
                setChanged();
            }
        }
        // The ledger caps work at the research's points and reports it finished only once the
        // minimum time since its start has also passed, so the toast fires once.
        Research finished = ledger.addWork(owner, points, level.getGameTime());
        if (finished != null) {
            kernel().toast("Research finished: " + finished.title());
        }
        return finished != null;
    }

    /**
     * Every device operation reaches the ledger through this, so calls fail with a device error
     * while the lab has no server level.
     */
    private ServerLevel server() {
        if (level instanceof ServerLevel s) {
            return s;
        }
        throw new DeviceException("the lab is not in a world");
    }

    private UUID ownerOrThrow() {
        if (owner == null) {
            throw new DeviceException("this lab has no owner; break it and place it again");
        }
        return owner;
    }

    /**
     * Shared by `afterTick`, which raises it, and the device, which hands it to watchers.
     */
    private final DeviceWatch.Signal signal = new DeviceWatch.Signal();

    /** The research device the lab offers to its computer. */
    public final Device device = new ResearchDevice();

    /**
     * An inner class so that operations can read the lab's owner, slots and `researching` flag.
     */
    private final class ResearchDevice implements Device, DeviceWatch.Source {
        @Override
        public DeviceInfo info() {
            return new DeviceInfo("research", "research", "Research");
        }

        @Override
        public DeviceWatch.Signal signal() {
            return signal;
        }

        @Override
        public List<OpSpec> ops() {
            // Each entry gives an operation name and its result text; `start` and `bundle` also
            // take an `id` argument.
            return List.of(
                    OpSpec.of("list", "[{id, title, about, state, requires, sample, sample_name, minutes}]: every research; state is done, active, available or locked."),
                    OpSpec.of("status", "{owner, active, title, progress, seconds_left, sample_ok, researching, booster}"),
                    OpSpec.of("start", "Starts a research for this lab's owner (any other in progress is dropped).", "id"),
                    OpSpec.of("stop", "Stops the research in progress; its work is lost."),
                    OpSpec.of("bundle", "{name: text}: the files a finished research unlocks, to write to a disk.", "id"));
        }

        @Override
        public Object call(String op, List<Object> args) {
            return switch (op) {
                case "list" -> {
                    UUID who = ownerOrThrow();
                    ResearchLedger ledger = ResearchLedger.of(server().getServer());
                    List<Object> out = new ArrayList<>();
                    for (Research r : Research.all()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", r.id());
                        m.put("title", r.title());
                        m.put("about", r.about());
                        m.put("state", ledger.state(who, r));
                        m.put("requires", r.requires());
                        m.put("sample", BuiltInRegistries.ITEM.getKey(r.sample().get()).toString());
                        m.put("sample_name", new ItemStack(r.sample().get()).getHoverName().getString());
                        // At 4 points a tick and 20 ticks a second, 1,200 points take a minute, so
                        // 12,000 work shows as 10 minutes; boosters aren't counted.
                        m.put("minutes", r.work() / (double) (POINTS * 300));
                        out.add(m);
                    }
                    yield out;
                }
                case "status" -> {
                    UUID who = ownerOrThrow();
                    var p = ResearchLedger.of(server().getServer()).player(who);
                    Research r = Research.byId(p.active());
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("owner", ownerName);
                    m.put("active", p.active());
                    m.put("title", r == null ? "" : r.title());
                    // Capped at 1.0 because work can reach the full points while the research
                    // still waits out its minimum time.
                    m.put("progress", r == null ? 0.0 : Math.min(1.0, p.work() / (double) r.points()));
                    // The work has a floor: however fast the boosters, a research cannot land before its time.
                    long left = r == null ? 0L : Math.max(
                            (r.points() - p.work()) / POINTS,
                            r.minTicks() - (server().getGameTime() - p.startedAt()));
                    // Ticks become seconds at 20 per second; for example, 6,000 points left (1,500
                    // ticks) but 16,000 ticks of minimum time left give 800 seconds.
                    m.put("seconds_left", Math.max(0L, left) / 20.0);
                    m.put("sample_ok", r != null && slot(SAMPLE).is(r.sample().get()));
                    m.put("researching", researching);
                    m.put("booster", boost(slot(BOOSTER)));
                    yield m;
                }
                case "start" -> {
                    // A missing argument looks up the empty id, which fails like an unknown one.
                    Research r = Research.byId(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
                    if (r == null) {
                        throw new DeviceException("no such research");
                    }
                    // The ledger's refusal text becomes the error message; starting the research
                    // that is already active keeps its work.
                    String why = ResearchLedger.of(server().getServer())
                            .start(ownerOrThrow(), r, server().getGameTime());
                    if (why != null) {
                        throw new DeviceException(why);
                    }
                    yield true;
                }
                case "stop" -> {
                    // Clears the active research and its work even if none was running.
                    ResearchLedger.of(server().getServer()).stop(ownerOrThrow());
                    yield true;
                }
                case "bundle" -> {
                    String id = args.isEmpty() ? "" : String.valueOf(args.getFirst());
                    // Uses the ledger's `done` check, which doesn't create a ledger entry for an
                    // unknown player.
                    if (!ResearchLedger.of(server().getServer()).done(ownerOrThrow(), id)) {
                        throw new DeviceException("finish that research first");
                    }
                    yield ResearchBundles.files(id);
                }
                default -> throw new DeviceException("the research device has no operation '" + op + "'");
            };
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Written only when set; on load a missing or empty value means no owner.
        if (owner != null) {
            out.putString("Owner", owner.toString());
        }
        out.putString("OwnerName", ownerName);
        out.putInt("BoosterPoints", boosterPoints);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A malformed saved id leaves the lab ownerless rather than failing the load.
        try {
            String o = in.getStringOr("Owner", "");
            owner = o.isEmpty() ? null : UUID.fromString(o);
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        ownerName = in.getStringOr("OwnerName", "");
        // Missing booster progress starts from zero.
        boosterPoints = in.getIntOr("BoosterPoints", 0);
    }
}
