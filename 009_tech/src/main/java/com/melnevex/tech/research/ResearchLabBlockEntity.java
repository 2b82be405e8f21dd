/*
 * Runs the research lab as a terminal machine. On each tick, afterTick looks up the owner's active
 * research in the shared ledger and credits points when the matching sample sits in the sample
 * slot. It uses up booster items as boosted points accrue, and toasts when the ledger reports
 * completion. The researching flag set there feeds clockHz and idleMilliwatts, so the slower clock
 * and extra draw apply only on ticks that passed its checks. The built-in device lets programs
 * list, start and stop research and fetch bundles; every operation acts for the owner, which
 * setOwner must have set.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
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
 * The research lab: a terminal machine with a built-in "research" device that lists, starts and
 * stops research and hands over finished research's file bundles. Slot 6 takes the active
 * research's sample, slot 7 a booster. While online with the sample in place, the lab adds work to
 * its owner's active research every tick, at a slower clock and a higher power draw.
 */
public final class ResearchLabBlockEntity extends TerminalBlockEntity {
    /**
     * Indices of the lab's sample and booster slots, used by extraSlotTakes and afterTick.
     */
    public static final int SAMPLE = 6;
    public static final int BOOSTER = 7;
    public static final long RESEARCH_MW = 10_000; // drawn on top of the idle power while researching
    public static final int POINTS = 4; // unboosted points per lab tick
    /**
     * A booster item lasts until its boosted points reach this total. Lapis earns round(4 × 1.5) =
     * 6 points a tick, so one item is used after 134 ticks (804 points).
     */
    public static final int BOOSTER_EVERY = 800;   // boosted points earned per booster item used up

    private @Nullable UUID owner;
    private String ownerName = "";
    private boolean researching;
    /**
     * Boosted points earned since the last booster item was used; saved so a part-used item keeps
     * its progress.
     */
    private int boosterPoints;

    public ResearchLabBlockEntity(BlockPos pos, BlockState state) {
        super(ResearchContent.LAB_ENTITY.get(), pos, state, 2);
    }

    /**
     * Accepts the sample of any research, not only the active one; afterTick checks the slot
     * against the active research.
     */
    public static boolean isSample(ItemStack stack) {
        for (var r : Research.all()) if (stack.is(r.sample().get())) return true;
        return false;
    }

    /** Extra share of points a booster gives; 0 means not an accepted booster. */
    public static double boost(ItemStack stack) {
        // These are the extra fraction on top of POINTS: redstone gives 5 points a tick, lapis 6
        // and amethyst 8.
        if (stack.is(Items.REDSTONE)) return 0.25;
        if (stack.is(Items.LAPIS_LAZULI)) return 0.5;
        if (stack.is(Items.AMETHYST_SHARD)) return 1.0;
        return 0.0;
    }

    @Override
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        // Slot 6 takes only samples and slot 7 only boosters; any other slot number is refused
        // here.
        return slot == SAMPLE ? isSample(stack) : slot == BOOSTER && boost(stack) > 0.0;
    }

    @Override
    protected MenuType<TerminalMenu> menuType() {
        return ResearchContent.LAB_MENU.get();
    }

    /**
     * Stores the player's id and profile name and marks the entity changed so both are saved.
     * Without an owner, every device operation fails and afterTick adds no work.
     */
    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().name();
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
        // Integer arithmetic: a base of 20 Hz gives 15. Multiplying before dividing keeps small
        // bases from dropping to zero early.
        return researching ? (super.clockHz() * 3) / 4 : super.clockHz(); // researching taxes the clock
    }

    @Override
    protected long idleMilliwatts() {
        return super.idleMilliwatts() + (researching ? RESEARCH_MW : 0);
    }

    @Override
    protected void builtInDevices(List<Device> into) {
        into.add(device);
    }

    @Override
    protected void afterTick(ServerLevel level, boolean online) {
        // Cleared every tick, so the flag is true only for a tick that passes the checks below.
        researching = false;
        if (!online || owner == null) return;
        var ledger = ResearchLedger.of(level.getServer());
        var active = Research.byId(ledger.player(owner).active());
        if (active == null || !slot(SAMPLE).is(active.sample().get())) return; // no research or no sample, no work
        researching = true;
        var booster = slot(BOOSTER);
        double b = boost(booster);
        int points = (int) Math.round(POINTS * (1.0 + b));
        // The counter grows only while a booster is present. On reaching 800 it resets to 0,
        // discarding any excess, and one booster item is removed.
        if (b > 0 && (boosterPoints += points) >= BOOSTER_EVERY) {
            boosterPoints = 0;
            booster.shrink(1);
            setChanged();      // so the used-up booster is saved
        }
        // The ledger caps work at the research's points. It reports the research finished only
        // once its minimum ticks since start have also passed, so the toast fires once.
        var done = ledger.addWork(owner, points, level.getGameTime());
        if (done != null) kernel().toast("Research finished: " + done.title());
    }

    /**
     * Device calls fail with a DeviceException when the lab's level is not a server level.
     */
    private ServerLevel server() {
        if (level instanceof ServerLevel s) return s;
        throw new DeviceException("the lab is not in a world");
    }

    /**
     * Every device operation goes through here, so an unowned lab answers with this message
     * instead of acting.
     */
    private UUID ownerOrThrow() {
        if (owner == null) throw new DeviceException("this lab has no owner; break it and place it again");
        return owner;
    }

    /** "research": the lab's built-in device. Bundles come back as file name to text, for a program
     *  to write to a disk. */
    public final Device device = new Device() {
        @Override
        public DeviceInfo info() {
            return new DeviceInfo("research", "research", "Research");
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(
                    OpSpec.of("list", "[{id, title, about, state, requires, sample, sample_name, minutes}]: "
                            + "every research; state is done, active, available or locked."),
                    OpSpec.of("status", "{owner, active, title, progress, seconds_left, sample_ok, "
                            + "researching, booster}"),
                    OpSpec.of("start", "Starts a research for this lab's owner (any other in progress is "
                            + "dropped).", "id"),
                    OpSpec.of("stop", "Stops the research in progress; its work is lost."),
                    OpSpec.of("bundle", "{name: text}: the files a finished research unlocks, to write to "
                            + "a disk.", "id"));
        }

        @Override
        public Object call(String op, List<Object> args) {
            switch (op) {
                case "list" -> {
                    UUID who = ownerOrThrow();
                    var ledger = ResearchLedger.of(server().getServer());
                    List<Object> out = new ArrayList<>();
                    for (var r : Research.all()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", r.id());
                        m.put("title", r.title());
                        m.put("about", r.about());
                        m.put("state", ledger.state(who, r));
                        m.put("requires", r.requires());
                        m.put("sample", BuiltInRegistries.ITEM.getKey(r.sample().get()).toString());
                        m.put("sample_name", new ItemStack(r.sample().get()).getHoverName().getString());
                        // Work is unboosted ticks, and 1200 ticks make a minute at 20 per second,
                        // so microcontroller_4k's 12000 shows as 10.0.
                        m.put("minutes", r.work() / 1200.0);
                        out.add(m);
                    }
                    return out;
                }
                case "status" -> {
                    UUID who = ownerOrThrow();
                    var p = ResearchLedger.of(server().getServer()).player(who);
                    var r = Research.byId(p.active());
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("owner", ownerName);
                    m.put("active", p.active());
                    m.put("title", r == null ? "" : r.title());
                    m.put("progress", r == null ? 0.0 : Math.min(1.0, p.work() / (double) r.points()));
                    // The larger of two remainders: unboosted ticks left ((points - work) / 4) and
                    // minimum ticks left. With 4800 points, 2400 done, minTicks 300 and 100 ticks
                    // elapsed, this is max(600, 200) = 600 ticks, or 30.0 seconds.
                    long left = r == null ? 0 : Math.max((r.points() - p.work()) / POINTS, Math.max(
                            r.minTicks() - (server().getGameTime() - p.startedAt()), 0));
                    m.put("seconds_left", left / 20.0);
                    m.put("sample_ok", r != null && slot(SAMPLE).is(r.sample().get()));
                    m.put("researching", researching);
                    m.put("booster", boost(slot(BOOSTER)));
                    return m;
                }
                case "start" -> {
                    // A missing argument becomes the empty id, which byId rejects as no such
                    // research; this check runs before the owner check.
                    var r = Research.byId(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
                    if (r == null) throw new DeviceException("no such research");
                    String why = ResearchLedger.of(server().getServer()).start(ownerOrThrow(), r,
                            server().getGameTime());
                    if (why != null) throw new DeviceException(why);
                    return true;
                }
                case "stop" -> {
                    ResearchLedger.of(server().getServer()).stop(ownerOrThrow());
                    return true;
                }
                case "bundle" -> {
                    String id = args.isEmpty() ? "" : String.valueOf(args.getFirst());
                    // Unknown ids also fail the done check and get the same error. A finished
                    // research with no files returns an empty map.
                    if (!ResearchLedger.of(server().getServer()).done(ownerOrThrow(), id))
                        throw new DeviceException("finish that research first");
                    return ResearchBundles.files(id);
                }
                default -> throw new DeviceException("the research device has no operation '" + op + "'");
            }
        }
    };

    // — persistence —

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Owner is omitted when unset. The researching flag is not saved; it is recomputed on the
        // next tick.
        if (owner != null) out.putString("Owner", owner.toString());
        out.putString("OwnerName", ownerName);
        out.putInt("BoosterPoints", boosterPoints);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing, empty or malformed Owner string loads as no owner.
        try {
            String o = in.getStringOr("Owner", "");
            owner = o.isEmpty() ? null : UUID.fromString(o);
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        ownerName = in.getStringOr("OwnerName", "");
        boosterPoints = in.getIntOr("BoosterPoints", 0);
    }
}
