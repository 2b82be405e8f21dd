/*
 * Persists the per-level weather field through a codec. After a load it holds the decoded snapshot
 * until attach hands it the live WeatherField, and from then on each save asks the live field for
 * a fresh snapshot. The game tick of the last attach or step is stored alongside. stepped marks
 * the data dirty on every call, so the next save rewrites it. Cells are packed as flat int lists
 * with each double split into two ints, so no precision is lost.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved weather field: the snapshot is stored as raw float and double
 * bits so it round-trips exactly.
 */
public final class WeatherSavedData extends SavedData {

    /**
     * Raw bits rather than numeric conversion keep NaN payloads and negative zero exact; the
     * encoder streams one int per float in array order.
     */
    static final Codec<float[]> FLOATS = Codec.INT_STREAM.xmap(
            ints -> {
                int[] bits = ints.toArray();
                float[] out = new float[bits.length];
                for (int i = 0; i < bits.length; i++) {
                    out[i] = Float.intBitsToFloat(bits[i]);
                }
                return out;
            },
            floats -> IntStream.range(0, floats.length)
                    .map(i -> Float.floatToRawIntBits(floats[i])));

    /**
     * Decoding can fail on a list of the wrong length, so it uses comapFlatMap, while encoding
     * always succeeds.
     */
    static final Codec<CellData> CELL = Codec.INT_STREAM.comapFlatMap(
            WeatherSavedData::decodeCell, WeatherSavedData::encodeCell);

    static final Codec<WeatherState.Hold> HOLD = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("x").forGetter(WeatherState.Hold::x),
            Codec.DOUBLE.fieldOf("z").forGetter(WeatherState.Hold::z),
            Codec.DOUBLE.fieldOf("radius").forGetter(WeatherState.Hold::radius),
            Codec.LONG.fieldOf("until").forGetter(WeatherState.Hold::until)
    ).apply(i, WeatherState.Hold::new));

    static final Codec<WeatherField.Snapshot> SNAPSHOT = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("clock").forGetter(WeatherField.Snapshot::clock),
            Codec.DOUBLE.fieldOf("drift").forGetter(WeatherField.Snapshot::drift),
            Codec.LONG.fieldOf("steps").forGetter(WeatherField.Snapshot::steps),
            Codec.INT.fieldOf("next_id").forGetter(WeatherField.Snapshot::nextId),
            FLOATS.fieldOf("moisture").forGetter(WeatherField.Snapshot::moisture),
            FLOATS.fieldOf("instability").forGetter(WeatherField.Snapshot::instability),
            FLOATS.fieldOf("cloud").forGetter(WeatherField.Snapshot::cloud),
            CELL.listOf().fieldOf("cells").forGetter(WeatherField.Snapshot::cells),
            HOLD.listOf().fieldOf("holds").forGetter(WeatherField.Snapshot::holds)
    ).apply(i, WeatherField.Snapshot::new));

    /**
     * A missing field entry decodes to a null snapshot, and a null snapshot writes no entry, so a
     * fresh object round-trips as game time alone.
     */
    static final Codec<WeatherSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("game_time")
                    .forGetter(WeatherSavedData::gameTime),
            SNAPSHOT.optionalFieldOf("field")
                    .forGetter(d -> Optional.ofNullable(d.snapshot()))
    ).apply(i, (time, field) -> new WeatherSavedData(time, field.orElse(null))));

    /**
     * The no-argument constructor supplies the empty value used when nothing is on disk: game time
     * 0 and no snapshot.
     */
    public static final SavedDataType<WeatherSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_environment", "weather"),
            WeatherSavedData::new, CODEC);

    /** Game tick of the last attach or step. */
    private long gameTime;
    /** Snapshot loaded from disk, awaiting the level to inflate it. */
    private WeatherField.@Nullable Snapshot saved;
    /** The live field while the level runs, converted only at save time. */
    private @Nullable WeatherField live;

    public WeatherSavedData() {
        this(0L, null);
    }

    private WeatherSavedData(long gameTime, WeatherField.@Nullable Snapshot saved) {
        this.gameTime = gameTime;
        this.saved = saved;
    }

    public long gameTime() {
        return gameTime;
    }

    /** What to freeze into the file: the live field, else the loaded snapshot. */
    public WeatherField.@Nullable Snapshot snapshot() {
        // The live field is frozen on each call, so a save reflects its state at save time rather
        // than at the last step.
        return live != null ? live.snapshot() : saved;
    }

    /** The snapshot loaded from disk, until a live field is attached. */
    public WeatherField.@Nullable Snapshot loaded() {
        return saved;
    }

    /** Hands the live field over as the source for saving. */
    public void attach(WeatherField field, long gameTime) {
        // Dropping the saved snapshot makes loaded() return null from here on.
        this.live = field;
        this.gameTime = gameTime;
        this.saved = null;
        setDirty();
    }

    /** Stamps the field after a tick; the serializer does the freezing. */
    public void stepped(long gameTime) {
        // Only the tick and the dirty flag change; the live field itself is read when saving.
        this.gameTime = gameTime;
        setDirty();
    }

    /** Ints per encoded cell; doubles are split into two ints, floats stored as raw bits. */
    private static final int CELL_INTS = 19;

    /**
     * The layout is id, kind ordinal, seed, age, life and the forced flag (1 or 0), then nine
     * float bit patterns, then x and z each as a high half followed by a low half, giving 19 ints.
     * The (int) cast keeps the low 32 bits.
     */
    private static java.util.stream.IntStream encodeCell(CellData c) {
        long x = Double.doubleToRawLongBits(c.x());
        long z = Double.doubleToRawLongBits(c.z());
        return java.util.stream.IntStream.of(
                c.id(), c.kind().ordinal(), c.seed(), c.age(), c.life(),
                c.forced() ? 1 : 0,
                bits(c.vx()), bits(c.vz()), bits(c.radius()), bits(c.aspect()),
                bits(c.angle()), bits(c.peak()), bits(c.peakBorn()), bits(c.thunder()),
                bits(c.wind()),
                (int) (x >>> 32), (int) x, (int) (z >>> 32), (int) z);
    }

    private static DataResult<CellData> decodeCell(java.util.stream.IntStream stream) {
        int[] v = stream.toArray();
        // Any other length is reported as an error result instead of being read at wrong offsets.
        if (v.length != CELL_INTS) {
            return DataResult.error(() -> "a weather cell is " + CELL_INTS + " ints, not " + v.length);
        }
        // The low int is masked to unsigned before the OR; without the mask, a negative low half
        // such as -1 would sign-extend and set all 32 high bits.
        double x = Double.longBitsToDouble(((long) v[15] << 32) | (v[16] & 0xFFFFFFFFL));
        double z = Double.longBitsToDouble(((long) v[17] << 32) | (v[18] & 0xFFFFFFFFL));
        // The constructor takes age, life and forced after the floats, so v[3] to v[5] are passed
        // last and do not follow stream order.
        return DataResult.success(new CellData(v[0], CellKind.byId(v[1]), v[2], x, z,
                f(v[6]), f(v[7]), f(v[8]), f(v[9]), f(v[10]), f(v[11]), f(v[12]),
                f(v[13]), f(v[14]), v[3], v[4], v[5] != 0));
    }

    private static int bits(float f) {
        return Float.floatToRawIntBits(f);
    }

    private static float f(int bits) {
        return Float.intBitsToFloat(bits);
    }
}
