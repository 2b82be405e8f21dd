package com.melnevex.core.nerve;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Everything worth keeping about one person's nerve, as a plain object. {@link NerveSystem} does
 * the thinking; this does the remembering, and holds the codecs for the save and the wire.
 *
 * <p>Copied on death: nerve is brought home with you.</p>
 */
public final class NerveState {

    /** Most distinct things remembered as seen at once. */
    static final int MAX_SIGHTS = 32;

    /** Most source lines sent to the client. */
    static final int MAX_SOURCES = 16;

    /**
     * Each sight is saved with its kind, how many times it was seen and the game tick it was first
     * seen, so the 24000-tick forgetting still works after a reload.
     */
    private static final Codec<SightEntry> SIGHT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(SightEntry::id),
            Codec.INT.fieldOf("count").forGetter(SightEntry::count),
            Codec.LONG.fieldOf("since").forGetter(SightEntry::since)).apply(i, SightEntry::new));

    /**
     * Every field is optional with the same default as a fresh state, so a save that lacks one
     * loads as a never-counted, never-met player with nothing seen.
     */
    private static final MapCodec<Saved> SAVED_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.optionalFieldOf("value", -1F).forGetter(Saved::value),
            Codec.BOOL.optionalFieldOf("met", false).forGetter(Saved::met),
            SIGHT_CODEC.listOf().optionalFieldOf("sights", List.of()).forGetter(Saved::sights))
            .apply(i, Saved::new));

    /**
     * Only value, met and sights round-trip through the save; anything else comes back at its
     * field default on load.
     */
    public static final MapCodec<NerveState> MAP_CODEC = SAVED_CODEC.xmap(NerveState::fromSaved,
            NerveState::toSaved);

    /**
     * The wire form carries value, met, enabled, rate, sources and recent, but not sights or the
     * timers, so a decoded state holds only what the client shows.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NerveState> STREAM_CODEC =
            StreamCodec.of(NerveState::write, NerveState::read);

    /** Current nerve; -1 until first counted, which reads as full. */
    float value = -1.0F;

    /** Whether this player has ever been below full with nerve counted. */
    boolean met;

    /** Things seen, by kind, with how often and since when. */
    final Map<Identifier, Sight> sights = new HashMap<>();

    /**
     * Whether the server counts nerve at all. Sent along, so the wearer's client reports what the
     * server said rather than its own config.
     */
    boolean enabled = true;

    /** Current rate of change, as of the last tick. */
    float rate;

    /** What moved it this tick. */
    List<NerveSource> sources = List.of();

    /** What moved it recently, newest first; entries older than 12000 ticks drop out. */
    List<NerveChange> recent = List.of();

    /**
     * Marks a timer that is not running; it is the same value darkSince and aloneSince start at
     * and are reset to.
     */
    static final long NEVER = Long.MIN_VALUE;

    /** Since when the player has been in the dark, or {@link #NEVER}. */
    long darkSince = Long.MIN_VALUE;

    /** Since when no one has been nearby, or {@link #NEVER}. */
    long aloneSince = Long.MIN_VALUE;

    /** When the last blow landed; far in the past to begin with. */
    long hurtAt = -4_611_686_018_427_387_904L;

    /** The last game tick this state was ticked; -1 before the first. */
    long tickedAt = -1L;

    /** Ticks an ally has spent steadying this player. */
    int steadyTicks;

    /** Start of the current PvP window; far in the past to begin with. */
    long pvpSince = -4_611_686_018_427_387_904L;

    /** PvP mind hits taken in the current window. */
    int pvpHits;

    /**
     * NaN until a position is recorded, and set back to NaN after death, so no comparison with it
     * holds until then.
     */
    double lastX = Double.NaN;
    double lastZ = Double.NaN;

    /** The band last announced. */
    NerveBand lastBand = NerveBand.STEADY;

    /** What the client was last sent, as {@link #seen()}. */
    Object sent;


    /// --- the reading -------------------------------------------------------------

    public float raw() {
        // Raw stored value: may be -1 for never counted, and is not clamped to the current
        // maximum; NerveSystem.value gives the reading.
        return value;
    }

    public boolean met() {
        return met;
    }

    public boolean enabled() {
        return enabled;
    }

    public float rate() {
        return rate;
    }

    public List<NerveSource> sources() {
        return sources;
    }

    /** What moved it lately, newest first. */
    public List<NerveChange> recent() {
        return recent;
    }

    /** A copy: the live map stays here. */
    public Map<Identifier, Sight> sights() {
        // Callers get an unmodifiable snapshot, so changes to sights only go through
        // NerveSystem.sight.
        return Map.copyOf(sights);
    }


    /**
     * One thing just moved nerve. The same source moving it the same way again within 100 ticks
     * is added onto the newest entry instead of taking a new one.
     */
    void remember(NerveChange change, long now) {
        // Room for eight kept entries plus the one being added before the cap trims it.
        List<NerveChange> next = new ArrayList<>(9);
        NerveChange head = recent.isEmpty() ? null : recent.getFirst();

        // Merges only when the newest entry has the same id and source, is under 100 ticks old and
        // moves the same way; a gain never cancels into a loss.
        if (head != null
                && head.id().equals(change.id())
                && head.origin().sameSource(change.origin())
                && now - head.when() < 100
                && Math.signum(head.amount()) == Math.signum(change.amount())) {
            // The merged entry takes the new time, so a steady trickle keeps extending one line;
            // for example hits at 0, 90 and 180 ticks all land in one entry.
            next.add(head.plus(change.amount(), now));
            next.addAll(recent.subList(1, recent.size()));
        } else {
            next.add(change);
            next.addAll(recent);
        }

        // Drops anything older than 12000 ticks, including a merged head whose new time is old.
        next.removeIf(c -> now - c.when() > 12000L);
        // The list is immutable afterwards and holds at most eight entries, which matches the wire
        // limit of eight in write and read.
        recent = capped(next, 8);
    }


    /** Resets the per-life state; what was met and seen is kept. */
    void afterDeath() {
        // Back to never counted, so the next reading shows full whatever the maximum is.
        value = -1.0F;
        rate = 0F;
        sources = List.of();
        recent = List.of();
        aloneSince = Long.MIN_VALUE;
        darkSince = Long.MIN_VALUE;
        steadyTicks = 0;
        lastBand = NerveBand.STEADY;
        lastZ = Double.NaN;
        lastX = Double.NaN;
        // Clearing sent makes the next comparison differ, so the fresh state is always synced.
        sent = null;
    }

    /**
     * The part that goes out, with the readings rounded to a tenth: compared against what was
     * last sent, so a sync only happens when something the client shows has changed.
     */
    Object seen() {
        // Each source line is reduced to id, kind, rate to a tenth and label, so tiny rate jitter
        // does not count as a change.
        List<Object> lines = new ArrayList<>(sources.size());
        for (NerveSource s : sources) {
            lines.add(List.of(
                    s.id(), s.kind(),
                    Math.round(s.perMinute() * 10F),
                    s.label()));
        }
        // Value and rate are compared as whole tenths, for example 37.46 becomes 375; met, enabled
        // and the recent list are compared as they are.
        return List.of(
                Math.round(value * 10F),
                met, enabled,
                Math.round(rate * 10F),
                lines, recent);
    }

    /**
     * Only compares with what markSent last stored; before any send, sent is null and this is
     * true.
     */
    boolean changedSinceSent() {
        return !Objects.equals(seen(), sent);
    }

    void markSent() {
        sent = seen();
    }


    /**
     * Fields not in the save keep their defaults, so enabled, rate, timers and lastBand start
     * fresh.
     */
    private static NerveState fromSaved(Saved saved) {
        NerveState s = new NerveState();
        s.value = saved.value;
        s.met = saved.met;

        // A duplicate id in the list overwrites the earlier one, leaving the last entry.
        for (SightEntry e : saved.sights) {
            s.sights.put(e.id(), new Sight(e.count(), e.since()));
        }
        return s;
    }

    private Saved toSaved() {
        List<SightEntry> list = new ArrayList<>();
        sights.forEach((id, sight) -> list.add(new SightEntry(id, sight.count(), sight.since())));
        return new Saved(value, met, list);
    }

    /**
     * Keeps the first max entries; for recent that means the newest, since it is kept newest
     * first.
     */
    private static <T> List<T> capped(List<T> list, int max) {
        return List.copyOf(list.size() <= max ? list : list.subList(0, max));
    }

    private static NerveState read(RegistryFriendlyByteBuf buf) {
        NerveState s = new NerveState();
        s.value = buf.readFloat();
        s.met = buf.readBoolean();
        s.enabled = buf.readBoolean();
        s.rate = buf.readFloat();
        // The decoders accept up to the same limits the writer caps to, sixteen sources and eight
        // changes.
        s.sources = List.copyOf(NerveSource.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SOURCES)).decode(buf));
        s.recent = List.copyOf(NerveChange.STREAM_CODEC.apply(ByteBufCodecs.list(8)).decode(buf));
        return s;
    }

    private static void write(RegistryFriendlyByteBuf buf, NerveState s) {
        buf.writeFloat(s.value);
        buf.writeBoolean(s.met);
        buf.writeBoolean(s.enabled);
        buf.writeFloat(s.rate);
        // Capped before encoding, so a longer source list never goes over the limit the reader
        // accepts.
        NerveSource.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SOURCES)).encode(buf, capped(s.sources, MAX_SOURCES));
        NerveChange.STREAM_CODEC.apply(ByteBufCodecs.list(8)).encode(buf, capped(s.recent, 8));
    }


    /** How many times a thing has been seen, and since when. */
    public record Sight(int count, long since) {}

    /** What goes into the save; the rest is not kept. */
    private record Saved(float value, boolean met, List<SightEntry> sights) { }

    /**
     * Flat record for the save form of one sight, keyed by id instead of by map key.
     */
    private record SightEntry(Identifier id, int count, long since) { }
}
