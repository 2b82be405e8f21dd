/*
 * Builds a server WeatherField, spawns a thunderstorm and adds a hold, then packs the state into a
 * Frame and the winds into a Hello. Both are round-tripped through their stream codecs on a Netty
 * buffer, and the decoded data is fed to a client WeatherMirror. After the fade-in, the mirror's
 * samples must equal the server's at fixed points. Null winds and null systems must survive the
 * wire as null.
 */
package com.melnevex.environment.weather.net;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.ClimateSource;
import com.melnevex.environment.weather.model.LocalHours;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherMirror;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The weather's wire: what the server sends is what the client's mirror rebuilds. */
class EnvWeatherPayloadsTest {

    static final ClimateSource WARM = new ClimateSource() {
        public int width() { return 2048; }
        public int depth() { return 2048; }
        public boolean belts() { return true; }
        // Texels switch at z = 1000, so the field is not uniform across the sampled points.
        public Texel texel(int x, int z) { return new Texel(0.7, z > 1000, 25, 24, 0, 0, 0.4); }
    };

    static <T> T roundTrip(net.minecraft.network.codec.StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Leftover bytes mean the decoder read less than the encoder wrote.
        assertEquals(0, buf.readableBytes(), "bytes left over");
        return back;
    }

    @Test
    void aFrameCrossesTheWireAndTheMirrorSamplesLikeTheServer() {
        WeatherField field = WeatherField.create(3L, WARM, LocalHours.fixed(16), 1.0);
        field.spawn(CellKind.THUNDERSTORM, 500, 500, 0.9, 3000, true);
        field.hold(1500, 1500, 200, 800);
        var s = field.state();
        List<CellData> cells = new ArrayList<>();
        s.cells().forEach(c -> cells.add(CellData.of(c)));
        // Cells go out as CellData snapshots; systems and holds are copied into immutable lists.
        var frame = new WeatherPayloads.Frame(s.clock, s.drift, s.speed, s.frontal, s.frozen,
                List.copyOf(s.systems()), cells, List.copyOf(s.holds()));
        var back = roundTrip(WeatherPayloads.Frame.STREAM_CODEC, frame);
        assertEquals(frame.systems(), back.systems());
        assertEquals(frame.cells(), back.cells());
        assertEquals(frame.holds(), back.holds());

        var hello = roundTrip(WeatherPayloads.Hello.STREAM_CODEC, new WeatherPayloads.Hello(s.winds));
        WeatherMirror mirror = new WeatherMirror(hello.winds());
        // Held still, so only the fade-in of the newly arrived cells runs on the client.
        mirror.setClock(back.clock(), back.drift(), back.speed(), back.frontal(), true);
        mirror.setSystems(back.systems());
        mirror.apply(back.cells(), back.holds());
        // After FADE_TICKS ticks the new cells are fully in, so samples can equal the server's.
        for (int i = 0; i < WeatherMirror.FADE_TICKS; i++) mirror.tick();
        // The points are the storm's centre, a point near it, a far point, and a point 50 blocks
        // inside the hold at (1500, 1500).
        for (int[] at : new int[][] {{500, 500}, {530, 470}, {1200, 1700}, {1500, 1450}}) {
            assertEquals(s.sample(at[0], at[1]), mirror.sample(at[0], at[1]));
        }
        // A null winds value must decode as null rather than an empty value; the Frame check that
        // follows does the same for systems.
        assertNull(roundTrip(WeatherPayloads.Hello.STREAM_CODEC, new WeatherPayloads.Hello(null)).winds());
        assertNull(roundTrip(WeatherPayloads.Frame.STREAM_CODEC,
                new WeatherPayloads.Frame(1, 2, 1, 1, true, null, List.of(), List.of())).systems());
    }
}
