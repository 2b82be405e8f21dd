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
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Which researches each player has finished and the work toward the current one, kept in the
 * overworld's saved data for the whole world.
 *
 * <p>Also holds direct grants and a one-time migration flag per player.</p>
 */
public final class ResearchLedger extends SavedData {

    /** One player's discoveries and the work toward the next. */
    public static final class Player {
        /**
         * These fields are package-visible so the ledger can change them; done() hands out the
         * live set.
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

    private record Saved(
                    UUID id,
                    List<String> done,
                    String active,
                    long work,
                    long startedAt,
                    boolean migrated) {

        /**
         * Every field except id and done has a default, so an entry with only those two still
         * loads.
         */
        static final Codec<Saved> CODEC =
                        RecordCodecBuilder.create(i -> i.group(
                                                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Saved::id),
                                                Codec.STRING.listOf().fieldOf("done").forGetter(Saved::done),
                                                Codec.STRING.optionalFieldOf("active", "").forGetter(Saved::active),
                                                Codec.LONG.optionalFieldOf("work", 0L).forGetter(Saved::work),
                                                Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(Saved::startedAt),
                                                Codec.BOOL.optionalFieldOf("migrated", false).forGetter(Saved::migrated))
                                .apply(i, Saved::new));
    }

    /**
     * Saved as a list of entries, one per player, and turned back into a map keyed by UUID when
     * loaded.
     */
    private static final Codec<ResearchLedger> CODEC = Saved.CODEC
                    .listOf()
                    .xmap(ResearchLedger::fromSaved, ResearchLedger::toSaved);

    public static final SavedDataType<ResearchLedger> TYPE = new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("melnevex_tech", "research"),
                    (Supplier<ResearchLedger>) ResearchLedger::new,
                    CODEC);

    private final Map<UUID, Player> players = new HashMap<>();

    /**
     * If two entries share a UUID, the later one wins.
     */
    private static ResearchLedger fromSaved(List<Saved> saved) {
        ResearchLedger l = new ResearchLedger();
        for (Saved s : saved) {
            Player p = new Player();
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
        players.forEach((id, p) ->
                        out.add(new Saved(id, List.copyOf(p.done), p.active, p.work, p.startedAt, p.migrated)));
        return out;
    }

    public static ResearchLedger of(MinecraftServer server) {
        // One ledger per server, kept in the overworld, so research is shared across every
        // dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Player player(UUID id) {
        // Creates an empty entry for any unknown id. That entry is only written out if some later
        // change marks the data dirty.
        return players.computeIfAbsent(id, k -> new Player());
    }

    /**
     * Uses get rather than player(), so asking about an unknown player does not add an entry.
     */
    public boolean done(UUID player, String research) {
        Player p = players.get(player);
        return p != null && p.done.contains(research);
    }

    /** done, active, available or locked — the labels the lab's list reports. */
    public String state(UUID player, Research r) {
        Player p = player(player);
        if (p.done.contains(r.id())) {
            return "done";
        }
        if (p.active.equals(r.id())) {
            return "active";
        }
        return p.done.containsAll(r.requires()) ? "available" : "locked";
    }

    /**
     * Begins study of a research, dropping any other in progress. Returns a refusal reason, or
     * null when study has begun.
     */
    public @Nullable String start(UUID player, Research r, long now) {
        Player p = player(player);
        if (p.done.contains(r.id())) {
            return "already done";
        }
        if (!p.done.containsAll(r.requires())) {
            return "needs " + String.join(", ", r.requires()) + " first";
        }
        // Restarting the active research is a no-op that keeps its work and start time.
        if (!p.active.equals(r.id())) {
            p.active = r.id();
            p.work = 0;
            p.startedAt = now;
            setDirty();
        }
        return null;
    }

    public void stop(UUID player) {
        // startedAt is left as it is; the next start sets it again.
        Player p = player(player);
        p.active = "";
        p.work = 0;
        setDirty();
    }

    /** Credits work to a player's active research; returns the research if it just landed. */
    public @Nullable Research addWork(UUID player, long amount, long now) {
        Player p = player(player);
        Research r = Research.byId(p.active);
        // With no active research, or a non-positive amount, nothing is changed and nothing is
        // marked dirty.
        if (r == null || amount <= 0) {
            return null;
        }
        // Capped at the research's points, so extra points past the total are not carried over.
        p.work = Math.min(r.points(), p.work + amount);
        setDirty();
        // Points alone are not enough: the research also needs its minimum time, whatever the boosters.
        if (p.work >= r.points() && now - p.startedAt >= r.minTicks()) {
            p.done.add(r.id());
            p.active = "";
            p.work = 0;
            return r;
        }
        return null;
    }

    /** Marks a research done without the lab; returns whether it was new. */
    public boolean grant(UUID player, String research) {
        // Does not check prerequisites and does not clear an active research with the same id.
        boolean added = player(player).done.add(research);
        if (added) {
            setDirty();
        }
        return added;
    }

    /** True the first time it is called for a player, false after that. */
    public boolean migrateOnce(UUID player) {
        Player p = player(player);
        if (p.migrated) {
            return false;
        }
        p.migrated = true;
        setDirty();
        return true;
    }
}
