package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The record of which tiers each player has reached, and who reached each tier first on the server.
 * <ul>
 *     <li>for each <b>player</b>, the tiers reached per {@link Beat}, plus notices not yet seen;</li>
 *     <li>for the <b>server</b>, who reached each tier first per {@link Beat}, and when.</li>
 * </ul>
 */
public final class FirstsLedger {

    /** The kind of reaching a tier that is recorded. */
    public enum Beat {
        /**
         * id() is the lower-cased constant name and is what gets saved, so renaming a constant
         * makes old saves fail to decode.
         */
        FIRST_LIGHT,
        SHOWPIECE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Beat> byId(String id) {
            for (Beat beat : values()) if (beat.id().equals(id)) return Optional.of(beat);
            return Optional.empty();
        }
    }

    /**
     * A player reaching a tier for the first time - and whether it was the first for the server too.
     */
    public record Moment(UUID player, String maker, Tier tier, Beat beat, boolean serverFirst,
                         long gameTime) {

        public Notice notice(String icon) {
            return new Notice(tier, beat, serverFirst, icon);
        }
    }

    /** Who reached a tier first on the server, and at which game time. */
    public record ServerFirst(UUID player, String maker, long gameTime) {}

    /** A player's first at a tier, kept until the player has seen it. */
    public record Notice(Tier tier, Beat beat, boolean serverFirst, String icon) {}

    public static final Codec<Tier> TIER_CODEC = Codec.INT.comapFlatMap(
            n -> Tier.of(n).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "no tier " + n)),
            Tier::number);

    public static final Codec<Beat> BEAT_CODEC = Codec.STRING.comapFlatMap(
            id -> Beat.byId(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "no beat " + id)),
            Beat::id);

    static final Codec<Notice> NOTICE_CODEC = RecordCodecBuilder.create(i -> i.group(
            TIER_CODEC.fieldOf("tier").forGetter(Notice::tier),
            BEAT_CODEC.fieldOf("beat").forGetter(Notice::beat),
            Codec.BOOL.optionalFieldOf("server_first", false).forGetter(Notice::serverFirst),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Notice::icon)
    ).apply(i, Notice::new));

    private record SavedPlayer(UUID id, List<Tier> firstLight, List<Tier> showpiece, List<Notice> unseen) {
        static final Codec<SavedPlayer> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(SavedPlayer::id),
                TIER_CODEC.listOf().optionalFieldOf("first_light", List.of()).forGetter(SavedPlayer::firstLight),
                TIER_CODEC.listOf().optionalFieldOf("showpiece", List.of()).forGetter(SavedPlayer::showpiece),
                NOTICE_CODEC.listOf().optionalFieldOf("unseen", List.of()).forGetter(SavedPlayer::unseen)
        ).apply(i, SavedPlayer::new));
    }

    private record SavedFirst(Tier tier, Beat beat, UUID player, String maker, long gameTime) {
        static final Codec<SavedFirst> CODEC = RecordCodecBuilder.create(i -> i.group(
                TIER_CODEC.fieldOf("tier").forGetter(SavedFirst::tier),
                BEAT_CODEC.fieldOf("beat").forGetter(SavedFirst::beat),
                UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(SavedFirst::player),
                Codec.STRING.optionalFieldOf("maker", "").forGetter(SavedFirst::maker),
                Codec.LONG.optionalFieldOf("time", 0L).forGetter(SavedFirst::gameTime)
        ).apply(i, SavedFirst::new));
    }

    public static final Codec<FirstsLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            SavedPlayer.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(FirstsLedger::savedPlayers),
            SavedFirst.CODEC.listOf().optionalFieldOf("server", List.of()).forGetter(FirstsLedger::savedFirsts)
    ).apply(i, FirstsLedger::new));

    /** One player's reached tiers per {@link Beat}, created on demand, and unseen notices. */
    private static final class Player {
        final Map<Beat, Set<Tier>> reached = new EnumMap<>(Beat.class);
        final List<Notice> unseen = new ArrayList<>();

        Set<Tier> of(Beat beat) {
            return reached.computeIfAbsent(beat, b -> EnumSet.noneOf(Tier.class));
        }
    }

    private final Map<UUID, Player> players = new HashMap<>();
    private final Map<Beat, Map<Tier, ServerFirst>> server = new EnumMap<>(Beat.class);

    public FirstsLedger() {}

    /**
     * Loading goes through player() and firsts() so repeated ids or tiers merge; for a repeated
     * server tier, the last saved entry wins.
     */
    private FirstsLedger(List<SavedPlayer> savedPlayers, List<SavedFirst> savedFirsts) {
        for (SavedPlayer s : savedPlayers) {
            Player p = player(s.id());
            p.of(Beat.FIRST_LIGHT).addAll(s.firstLight());
            p.of(Beat.SHOWPIECE).addAll(s.showpiece());
            p.unseen.addAll(s.unseen());
        }
        for (SavedFirst f : savedFirsts) {
            firsts(f.beat()).put(f.tier(), new ServerFirst(f.player(), f.maker(), f.gameTime()));
        }
    }

    /**
     * Records the player reaching a tier. Returns the moment if this player had not reached it
     * before, and empty otherwise; the first player to reach it is also recorded as the server's first.
     */
    public Optional<Moment> reach(UUID player, String maker, Tier tier, Beat beat, long gameTime) {
        // Set.add returns false when the tier is already present, so a repeat reach changes
        // nothing and returns empty, and the server first is never overwritten.
        if (!player(player).of(beat).add(tier)) return Optional.empty();
        // Whoever reaches a tier first stays its server first, even when a later reach of the same
        // tier by another player is recorded.
        boolean serverFirst = !firsts(beat).containsKey(tier);
        if (serverFirst) firsts(beat).put(tier, new ServerFirst(player, maker, gameTime));
        return Optional.of(new Moment(player, maker, tier, beat, serverFirst, gameTime));
    }

    public boolean has(UUID player, Tier tier, Beat beat) {
        // A lookup alone never adds a player; only reach, keep and loading do.
        Player p = players.get(player);
        return p != null && p.reached.getOrDefault(beat, Set.of()).contains(tier);
    }

    public List<Tier> reached(UUID player, Beat beat) {
        Player p = players.get(player);
        // A plain get here, not of(), so reading never creates entries for an unknown player or
        // beat.
        Set<Tier> tiers = p == null ? null : p.reached.get(beat);
        return tiers == null ? List.of() : List.copyOf(tiers);
    }

    public int mask(UUID player, Beat beat) {
        int mask = 0;
        // Bit n stands for the tier with ordinal n; for example, ordinals 0 and 2 give mask 0b101
        // = 5. This holds only while there are at most 31 tiers.
        for (Tier tier : reached(player, beat)) mask |= 1 << tier.ordinal();
        return mask;
    }

    /** The highest tier a player has reached at {@link Beat#FIRST_LIGHT}; never the showpiece. */
    public Optional<Tier> highest(UUID player) {
        List<Tier> tiers = reached(player, Beat.FIRST_LIGHT);
        // The set is an EnumSet, so the copied list is in ordinal order and its last element is
        // the highest tier.
        return tiers.isEmpty() ? Optional.empty() : Optional.of(tiers.getLast());
    }

    public Optional<ServerFirst> serverFirst(Tier tier, Beat beat) {
        return Optional.ofNullable(server.getOrDefault(beat, Map.of()).get(tier));
    }

    /** Keeps a notice for the player to see later. */
    public void keep(UUID player, Notice notice) {
        player(player).unseen.add(notice);
    }

    /** Hands over and forgets what the player has not yet seen. */
    public List<Notice> takeUnseen(UUID player) {
        Player p = players.get(player);
        if (p == null || p.unseen.isEmpty()) return List.of();
        // The list is copied before it is cleared, so the caller keeps the notices after they are
        // forgotten here.
        List<Notice> out = List.copyOf(p.unseen);
        p.unseen.clear();
        return out;
    }

    /**
     * Whether the mask has this tier or any higher tier set.
     */
    public static boolean chapterOpen(int mask, Tier tier) {
        // Shifting out the lower bits leaves nonzero only when this tier or a higher one is set:
        // mask 0b100 with ordinal 1 gives 0b10, so the chapter is open; with ordinal 3 it gives 0,
        // so it is closed.
        return mask >>> tier.ordinal() != 0;
    }

    private Player player(UUID id) {
        return players.computeIfAbsent(id, k -> new Player());
    }

    private Map<Tier, ServerFirst> firsts(Beat beat) {
        return server.computeIfAbsent(beat, b -> new EnumMap<>(Tier.class));
    }

    private List<SavedPlayer> savedPlayers() {
        List<SavedPlayer> out = new ArrayList<>();
        players.forEach((id, p) -> out.add(new SavedPlayer(id,
                List.copyOf(p.of(Beat.FIRST_LIGHT)), List.copyOf(p.of(Beat.SHOWPIECE)), List.copyOf(p.unseen))));
        return out;
    }

    private List<SavedFirst> savedFirsts() {
        List<SavedFirst> out = new ArrayList<>();
        server.forEach((beat, byTier) -> byTier.forEach((tier, f) ->
                out.add(new SavedFirst(tier, beat, f.player(), f.maker(), f.gameTime()))));
        return out;
    }
}
