package com.melnevex.tech.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Per-player research progress, saved with the overworld: finished research, the active one, its
 * work so far and when it started, and whether the one-time migration has run.
 */
public final class ResearchLedger extends SavedData {
    /** One player's progress; the ledger changes it, others read it through the accessors. */
    public static final class Player {
        /**
         * Mutated only by the ledger, which marks it dirty. Callers of done() get the live set.
         */
        final Set<String> done = new HashSet<>();
        String active = "";
        long work;
        long startedAt;
        boolean migrated;

        public Set<String> done() {
            return done;
        }

        public String active() {
            return active;
        }

        public long work() {
            return work;
        }

        public long startedAt() {
            return startedAt;
        }
    }

    /**
     * Flat per-player record used only for saving. Absent optional fields load as empty or zero.
     */
    private record Saved(UUID id, List<String> done, String active, long work, long startedAt,
                         boolean migrated) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Saved::id),
                Codec.STRING.listOf().fieldOf("done").forGetter(Saved::done),
                Codec.STRING.optionalFieldOf("active", "").forGetter(Saved::active),
                Codec.LONG.optionalFieldOf("work", 0L).forGetter(Saved::work),
                Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(Saved::startedAt),
                Codec.BOOL.optionalFieldOf("migrated", false).forGetter(Saved::migrated)
        ).apply(i, Saved::new));
    }

    /**
     * Saved as a list of player records, not a map keyed by UUID.
     */
    private static final Codec<ResearchLedger> CODEC = Saved.CODEC.listOf().xmap(
            ResearchLedger::fromSaved,
            l -> l.toSaved());

    public static final SavedDataType<ResearchLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "research"),
            ResearchLedger::new, CODEC);

    private final Map<UUID, Player> players = new HashMap<>();

    private static ResearchLedger fromSaved(List<Saved> saved) {
        var l = new ResearchLedger();
        for (var s : saved) {
            var p = new Player();
            p.done.addAll(s.done());
            p.active = s.active();
            p.work = s.work();
            p.startedAt = s.startedAt();
            p.migrated = s.migrated();
            l.players.put(s.id(), p);
        }
        return l;
    }

    private List<Saved> toSaved() {
        List<Saved> out = new ArrayList<>();
        players.forEach((id, p) -> out.add(
                new Saved(id, List.copyOf(p.done), p.active, p.work, p.startedAt, p.migrated)));
        return out;
    }

    public static ResearchLedger of(MinecraftServer server) {
        // Kept in the overworld's storage, so labs in every dimension share one ledger.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Player player(UUID id) {
        // Creates an empty entry on first use without marking the ledger dirty, so a bare entry is
        // saved only along with a later change.
        return players.computeIfAbsent(id, k -> new Player());
    }

    public boolean done(UUID player, String research) {
        // Does not create an entry, unlike player().
        var p = players.get(player);
        return p != null && p.done.contains(research);
    }

    /** A research's state for a player: "done", "active", "available" (all prereqs met) or "locked". */
    public String state(UUID player, Research r) {
        var p = player(player);
        if (p.done.contains(r.id())) return "done";
        if (p.active.equals(r.id())) return "active";
        return p.done.containsAll(r.requires()) ? "available" : "locked";
    }

    /** Starts a research, dropping any other in progress without credit; returns why it can't
     *  start, or null. */
    public @Nullable String start(UUID player, Research r, long now) {
        var p = player(player);
        if (p.done.contains(r.id())) return "already done";
        if (!p.done.containsAll(r.requires())) return "needs " + String.join(", ", r.requires()) + " first";
        // Starting the research already active keeps its work and start time.
        if (!p.active.equals(r.id())) {
            p.active = r.id();
            p.work = 0;
            p.startedAt = now;
            // A failed start returns before this line and changes nothing.
            setDirty();
        }
        return null;
    }

    /** Abandons the research in progress without credit. */
    public void stop(UUID player) {
        var p = player(player);
        p.active = "";
        p.work = 0;
        // startedAt is left as is; the next start() resets it.
        setDirty();
    }

    /** Adds work to the active research; returns it once finished, when both its points and its
     *  minimum tick time are reached. */
    public @Nullable Research addWork(UUID player, long amount, long now) {
        var p = player(player);
        var r = Research.byId(p.active);
        if (r == null || amount <= 0) return null;
        // Capped at the total, so work cannot overshoot while the minimum time has not passed.
        p.work = Math.min(r.points(), p.work + amount);
        setDirty();
        // Done needs full points and the minimum time since start. Until then work stays capped
        // and each later call retries.
        if (p.work >= r.points() && now - p.startedAt >= r.minTicks()) {
            p.done.add(r.id());
            // Clears the active research, so the lab stops working on the next tick.
            p.active = "";
            p.work = 0;
            return r;
        }
        return null;
    }

    /** Marks a research done; false if it already was. */
    public boolean grant(UUID player, String research) {
        // Adds to done without touching active research or prerequisites.
        boolean added = player(player).done.add(research);
        if (added) setDirty();
        return added;
    }

    /** True exactly once per player. */
    public boolean migrateOnce(UUID player) {
        var p = player(player);
        if (p.migrated) return false;
        // Set before returning true, so later calls for this player always return false.
        p.migrated = true;
        setDirty();
        return true;
    }
}
