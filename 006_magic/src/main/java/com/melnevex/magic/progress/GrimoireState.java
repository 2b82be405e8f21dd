package com.melnevex.magic.progress;

import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One caster's Grimoire: per-{@link School} {@link Entry}s (points, marks, rested). Immutable;
 * persisted by {@link #MAP_CODEC} and synced to the player by {@link #STREAM_CODEC}.
 */
public record GrimoireState(Map<School, Entry> schools) {

    /** One school's book: practice points, earned {@link Mark marks}, and rested-ness. */
    public record Entry(double points, Set<Mark> marks, boolean rested) {

        public static final Entry NONE = new Entry(0.0, Set.of(), false);

        public Entry {
            // Negative points are floored to 0 on every construction, including decoded saves and
            // packets.
            points = Math.max(0.0, points);
            // The copy is sorted by enum order and unmodifiable; EnumSet.copyOf would throw on an
            // empty non-EnumSet collection, hence the empty branch.
            marks = marks.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(marks));
        }

        private static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("points", 0.0).forGetter(Entry::points),
                Codec.STRING.listOf().optionalFieldOf("marks", List.of())
                        .forGetter(e -> e.marks.stream().sorted().map(Mark::id).toList()),
                Codec.BOOL.optionalFieldOf("rested", false).forGetter(Entry::rested)
        ).apply(i, (p, m, rs) -> new Entry(p, markSet(m), rs)));
    }

    public static final GrimoireState EMPTY = new GrimoireState(Map.of());

    public GrimoireState {
        EnumMap<School, Entry> copy = new EnumMap<>(School.class);
        // Common schools and empty entries are never stored.
        schools.forEach((school, entry) -> {
            // Dropping empty and common entries keeps equal books equal and keeps EMPTY the result
            // of clearing everything.
            if (!school.common() && (entry.points() > 0 || !entry.marks().isEmpty() || entry.rested())) {
                copy.put(school, entry);
            }
        });
        // The map is unmodifiable either way; an empty book shares Map.of().
        schools = copy.isEmpty() ? Map.of() : Collections.unmodifiableMap(copy);
    }

    public Entry entry(School school) {
        return schools.getOrDefault(school, Entry.NONE);
    }

    public double points(School school) {
        return entry(school).points();
    }

    public Set<Mark> marks(School school) {
        return entry(school).marks();
    }

    public boolean has(School school, Mark mark) {
        return entry(school).marks().contains(mark);
    }

    public boolean rested(School school) {
        return entry(school).rested();
    }

    public boolean met(School school) {
        return has(school, Mark.MET);
    }

    /** The school's rank from points and marks via {@link SoftLimit#rank}; always 0 for common schools. */
    public int rank(School school) {
        return school.common() ? 0 : SoftLimit.rank(points(school), marks(school));
    }

    /**
     * Whether the school sits at the cap its marks allow, with points full, so only the next mark
     * can raise it.
     */
    public boolean waitingOnMark(School school) {
        int cap = rank(school);
        // Rank 9 is excluded as already top; cap 0 means not met, which practice cannot raise
        // either.
        return cap > 0
                && cap < 9
                && cap == SoftLimit.cap(marks(school))
                && points(school) >= SoftLimit.maxPoints(marks(school));
    }

    /** The school's weight in the pace curve. */
    public double weight(School school) {
        return SoftLimit.weight(rank(school), rested(school));
    }

    /** The summed weight of every stored school. */
    public double totalWeight() {
        double w = 0.0;
        for (School school : schools.keySet()) {
            w += weight(school);
        }
        return w;
    }

    /** The summed weight of every school except {@code school}. */
    public double otherWeight(School school) {
        // Pace depends on the other schools' weight, so a school's own rank never slows itself.
        return totalWeight() - weight(school);
    }

    /** The pace toward {@code school} under {@link SoftLimit.Rules#DEFAULT}. */
    public double pace(School school, double breadth) {
        return pace(school, breadth, SoftLimit.Rules.DEFAULT);
    }

    /** The pace toward {@code school} under the given rules. */
    public double pace(School school, double breadth, SoftLimit.Rules rules) {
        return rules.pace(breadth, otherWeight(school));
    }

    /** The number of schools met. */
    public int metCount() {
        return (int) schools.values().stream().filter(e -> e.marks().contains(Mark.MET)).count();
    }

    /** Points set directly. */
    public GrimoireState withPoints(School school, double points) {
        EnumMap<School, Entry> next = copy();
        next.put(school, new Entry(points, marks(school), rested(school)));
        return new GrimoireState(next);
    }

    /**
     * Practice under {@link SoftLimit.Rules#DEFAULT}. Common schools, non-positive amounts and
     * schools not yet met are ignored; points never pass the cap the marks allow.
     */
    public GrimoireState withPractice(School school, double amount, double breadth) {
        return withPractice(school, amount, breadth, SoftLimit.Rules.DEFAULT);
    }

    /** Practice under the given rules. */
    public GrimoireState withPractice(School school, double amount, double breadth,
                                      SoftLimit.Rules rules) {
        // Practice before meeting the school is discarded rather than banked.
        if (school.common() || amount <= 0.0 || !met(school)) {
            return this;
        }
        var marks = marks(school);
        double ceiling = SoftLimit.maxPoints(marks);
        double current = points(school);
        if (current >= ceiling) {
            return this;
        }
        double next = Math.min(ceiling, current + amount * pace(school, breadth, rules));
        // A pace of zero or less leaves points unmoved and returns this, which callers read as no
        // change.
        return next <= current ? this : withPoints(school, next);
    }

    /** Sets rested-ness; unchanged for common schools or when it is already so. */
    public GrimoireState withRested(School school, boolean rested) {
        if (school.common() || rested(school) == rested) {
            return this;
        }
        EnumMap<School, Entry> next = copy();
        next.put(school, new Entry(points(school), marks(school), rested));
        return new GrimoireState(next);
    }

    /** Adds a mark; unchanged for common schools or a mark already held. */
    public GrimoireState withMark(School school, Mark mark) {
        if (school.common() || has(school, mark)) {
            return this;
        }
        // The stored marks are immutable, so add to a fresh copy.
        EnumSet<Mark> marks = marks(school).isEmpty()
                ? EnumSet.noneOf(Mark.class)
                : EnumSet.copyOf(marks(school));
        marks.add(mark);
        EnumMap<School, Entry> next = copy();
        next.put(school, new Entry(points(school), marks, rested(school)));
        return new GrimoireState(next);
    }

    private EnumMap<School, Entry> copy() {
        EnumMap<School, Entry> out = new EnumMap<>(School.class);
        out.putAll(schools);
        return out;
    }

    private static Set<Mark> markSet(List<String> ids) {
        EnumSet<Mark> out = EnumSet.noneOf(Mark.class);
        // Unknown mark ids are skipped, so saves from a wider Mark set still load.
        ids.stream().map(Mark::byId).filter(Objects::nonNull).forEach(out::add);
        return out;
    }

    // --- Codecs (a map keyed by school id; unknown school ids and unknown mark ids drop).

    private static HashMap<String, Entry> byId(GrimoireState s) {
        // A LinkedHashMap is returned through the HashMap type; insertion follows the EnumMap's
        // school order.
        HashMap<String, Entry> out = new LinkedHashMap<>();
        s.schools.forEach((school, entry) -> out.put(school.id(), entry));
        return out;
    }

    private static GrimoireState fromIds(Map<String, Entry> byId) {
        EnumMap<School, Entry> out = new EnumMap<>(School.class);
        byId.forEach((id, entry) -> {
            // Unknown school ids drop silently on both disk and network reads.
            School school = School.byId(id);
            if (school != null) {
                out.put(school, entry);
            }
        });
        return new GrimoireState(out);
    }

    public static final MapCodec<GrimoireState> MAP_CODEC =
            Codec.unboundedMap(Codec.STRING, Entry.CODEC)
                    .xmap(GrimoireState::fromIds, GrimoireState::byId)
                    .fieldOf("schools");

    private static final StreamCodec<ByteBuf, Entry> ENTRY_STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, Entry::points,
                    ByteBufCodecs.VAR_INT, GrimoireState::bits,
                    ByteBufCodecs.BOOL, Entry::rested,
                    GrimoireState::decodeEntry);

    public static final StreamCodec<ByteBuf, GrimoireState> STREAM_CODEC =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ENTRY_STREAM_CODEC, 64)
                    .map(GrimoireState::fromIds, GrimoireState::byId);

    /** Marks as a bit set by ordinal. */
    private static int bits(Entry entry) {
        int b = 0;
        for (Mark m : entry.marks()) {
            // Marks travel by ordinal, so reordering Mark changes the wire meaning; an int holds
            // at most 32 marks.
            b |= 1 << m.ordinal();
        }
        return b;
    }

    private static Entry decodeEntry(double points, int bits, boolean rested) {
        EnumSet<Mark> marks = EnumSet.noneOf(Mark.class);
        for (Mark m : Mark.values()) {
            if ((bits & (1 << m.ordinal())) != 0) {
                marks.add(m);
            }
        }
        return new Entry(points, marks, rested);
    }
}
