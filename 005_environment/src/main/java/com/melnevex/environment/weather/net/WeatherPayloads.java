/*
 * Defines the two client-bound weather payloads and registers them under one protocol version.
 * Hello carries optional steering winds as a presence flag followed by their fields. Frame carries
 * the field's clock and rules, an optional systems list, and the cell and hold lists, each list
 * preceded by its count. Each codec writes fields in a fixed order and reads them back in that
 * same order, so a field added to a record must go in at the same position on both sides.
 */
package com.melnevex.environment.weather.net;

import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.SystemKind;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.model.Winds;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The weather's wire: a {@link Hello} telling a client which weather its dimension has, and the
 * {@link Frame}s that keep its {@link com.melnevex.environment.weather.model.WeatherMirror mirror}
 * in step with the server's field. Both go to the client only; the client registers the handlers.
 */
public final class WeatherPayloads {
    /** Protocol version of the weather payloads. */
    public static final String VERSION = "1";

    private WeatherPayloads() {}

    /**
     * Both payloads are play-phase and client-bound under the registrar keyed by VERSION, so the
     * server only sends them; VERSION is the value to change when either wire layout below
     * changes.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar(VERSION);
        registrar.playToClient(Hello.TYPE, Hello.STREAM_CODEC);
        registrar.playToClient(Frame.TYPE, Frame.STREAM_CODEC);
    }

    /**
     * Both payload type ids sit in the melnevex_environment namespace, so weather_hello becomes
     * melnevex_environment:weather_hello.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }

    /**
     * The dimension the player is in: its steering winds when the local weather owns it, else
     * {@code null}, and the client hands the sky back to vanilla.
     */
    public record Hello(@Nullable Winds winds) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(id("weather_hello"));
        public static final StreamCodec<ByteBuf, Hello> STREAM_CODEC = StreamCodec.of(
            (buf, hello) -> {
                Winds w = hello.winds;
                // A leading boolean marks whether winds follow, so a Hello without winds is a
                // single byte on the wire, and the decoder yields a Hello with null winds when it
                // reads false.
                buf.writeBoolean(w != null);
                if (w == null) return;
                // The decoder passes its reads straight into the Winds constructor, and Java
                // evaluates arguments left to right, so this write order must equal that
                // constructor's parameter order.
                buf.writeInt(w.width());
                buf.writeInt(w.depth());
                buf.writeBoolean(w.belts());
                buf.writeFloat(w.heading());
                buf.writeFloat(w.swing1());
                buf.writeInt(w.period1());
                buf.writeFloat(w.phase1());
                buf.writeFloat(w.swing2());
                buf.writeInt(w.period2());
                buf.writeFloat(w.phase2());
            },
            buf -> new Hello(!buf.readBoolean() ? null : new Winds(buf.readInt(), buf.readInt(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat(),
                buf.readFloat(), buf.readInt(), buf.readFloat())));

        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    /**
     * One frame of the field: clock, drift and rules, the systems when they changed ({@code null}
     * keeps the client's), and every cell and hold.
     */
    public record Frame(long clock, double drift, float speed, float frontal, boolean frozen,
                        @Nullable List<WeatherSystem> systems, List<CellData> cells,
                        List<WeatherState.Hold> holds) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(id("weather_frame"));
        /**
         * Method references keep the long per-field layout in write and read rather than inline
         * lambdas.
         */
        public static final StreamCodec<ByteBuf, Frame> STREAM_CODEC = StreamCodec.of(Frame::write, Frame::read);

        @Override
        public Type<Frame> type() {
            return TYPE;
        }

        /**
         * Write order is the header (clock, drift, speed, frontal, frozen), then the optional
         * systems, then cells, then holds; read must mirror it exactly.
         */
        private static void write(ByteBuf buf, Frame f) {
            buf.writeLong(f.clock);
            buf.writeDouble(f.drift);
            buf.writeFloat(f.speed);
            buf.writeFloat(f.frontal);
            buf.writeBoolean(f.frozen);
            // The flag lets a frame leave out the systems list, which is distinct from an empty
            // list: an empty list writes true followed by a zero count.
            buf.writeBoolean(f.systems != null);
            if (f.systems != null) {
                // Every list count goes out as a two-byte short, and read sizes its ArrayList from
                // the same short.
                buf.writeShort(f.systems.size());
                for (WeatherSystem s : f.systems) {
                    buf.writeShort(s.slot());
                    // Kinds travel as their ordinal in one byte and come back through
                    // SystemKind.byId, so reordering the SystemKind constants changes what a byte
                    // means on the wire.
                    buf.writeByte(s.kind().ordinal());
                    buf.writeBoolean(s.north());
                    buf.writeDouble(s.x0());
                    buf.writeDouble(s.vx());
                    buf.writeDouble(s.z0());
                    buf.writeDouble(s.vz());
                    buf.writeDouble(s.dz());
                    buf.writeLong(s.birth());
                    buf.writeInt(s.life());
                    buf.writeFloat(s.depth());
                    buf.writeFloat(s.radius());
                    buf.writeFloat(s.frontal());
                    buf.writeFloat(s.warmth());
                }
            }
            buf.writeShort(f.cells.size());
            for (CellData c : f.cells) {
                buf.writeInt(c.id());
                // CellKind is sent by ordinal in one byte as well, decoded through CellKind.byId,
                // with the same dependence on constant order.
                buf.writeByte(c.kind().ordinal());
                buf.writeInt(c.seed());
                buf.writeDouble(c.x());
                buf.writeDouble(c.z());
                buf.writeFloat(c.vx());
                buf.writeFloat(c.vz());
                buf.writeFloat(c.radius());
                buf.writeFloat(c.aspect());
                buf.writeFloat(c.angle());
                buf.writeFloat(c.peak());
                buf.writeFloat(c.peakBorn());
                buf.writeFloat(c.thunder());
                buf.writeFloat(c.wind());
                buf.writeInt(c.age());
                buf.writeInt(c.life());
                buf.writeBoolean(c.forced());
            }
            // Each hold is four values: three doubles and the long until.
            buf.writeShort(f.holds.size());
            for (WeatherState.Hold h : f.holds) {
                buf.writeDouble(h.x());
                buf.writeDouble(h.z());
                buf.writeDouble(h.radius());
                buf.writeLong(h.until());
            }
        }

        /**
         * Each constructor takes its arguments from consecutive reads, and since Java evaluates
         * them left to right the reads happen in exactly the order write produced them.
         */
        private static Frame read(ByteBuf buf) {
            long clock = buf.readLong();
            double drift = buf.readDouble();
            float speed = buf.readFloat();
            float frontal = buf.readFloat();
            boolean frozen = buf.readBoolean();
            // Stays null when the flag reads false, so the Frame carries no systems list at all.
            List<WeatherSystem> systems = null;
            if (buf.readBoolean()) {
                int n = buf.readShort();
                systems = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // The fourteen reads line up with the fourteen writes: slot, kind, north, five
                    // doubles, birth, life, then four floats.
                    systems.add(new WeatherSystem(buf.readShort(), SystemKind.byId(buf.readByte()),
                        buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readLong(), buf.readInt(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
                }
            }
            int n = buf.readShort();
            List<CellData> cells = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Seventeen reads match the seventeen writes: id, kind, seed, two doubles, nine
                // floats, age, life, forced.
                cells.add(new CellData(buf.readInt(), CellKind.byId(buf.readByte()), buf.readInt(),
                    buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readInt(),
                    buf.readBoolean()));
            }
            int h = buf.readShort();
            List<WeatherState.Hold> holds = new ArrayList<>(h);
            for (int i = 0; i < h; i++) {
                holds.add(new WeatherState.Hold(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readLong()));
            }
            return new Frame(clock, drift, speed, frontal, frozen, systems, cells, holds);
        }
    }
}
