package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.ColumnCache;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherMirror;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.net.WeatherPayloads;
import com.melnevex.environment.weather.server.LocalWeathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The client's local weather: the {@link WeatherMirror} of the server's field, attached to the
 * client level, stepped every client tick, and read at the camera for the renderer, the fog, the
 * sounds and the soft lightning flash. Also the client entry of the weather package.
 */
public final class ClientWeather implements WeatherView {
    /** Blocks between the points {@link #nearby()} samples around the camera. */
    private static final int NEARBY_STEP = 8;
    /** How fast the camera readings follow the field, per tick. */
    private static final float EASE = 0.15F;
    /** Colour a full flash lifts the sky to. */
    private static final Vector3fc FLASH_SKY = new Vector3f(0.8F, 0.82F, 0.9F);

    private final WeatherMirror mirror;
    private final ColumnCache columns;
    private final SkyFlash flash = new SkyFlash();

    private float wind;
    /**
     * Starts at 1 so the eased direction begins as a unit vector along +X before the first sample.
     */
    private float windX = 1F;
    private float windZ;
    private float blizzard;
    private float nearby;
    private float whiteout;
    private float oWhiteout;
    private float snowFall;
    private float oSnowFall;
    private float snowWander;
    private float oSnowWander;
    /** Distance of the last bolt heard, and the tick it was heard on. */
    private float boltDistance = Float.NaN;
    /**
     * NaN and MIN_VALUE mean no bolt heard yet.
     */
    private long boltTick = Long.MIN_VALUE;

    /**
     * The column cache reads the mirror's state, so the mirror must exist first.
     */
    ClientWeather(WeatherPayloads.Hello hello) {
        this.mirror = new WeatherMirror(hello.winds());
        this.columns = new ColumnCache(mirror.state());
    }

    /** The client entry of the weather: payload handlers, config, fog, sounds, probe and the tick. */
    public static void init(IEventBus modBus) {
        modBus.addListener(ClientWeather::payloads);
        WeatherClientConfig.register();
        WeatherFog.init();
        WeatherSounds.init();
        WeatherSceneProbe.register();
        NeoForge.EVENT_BUS.addListener(ClientWeather::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> WeatherSounds.stop());
    }

    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        // Handlers may run off the client thread; the mirror is only touched on it.
        event.register(WeatherPayloads.Hello.TYPE, (payload, context) -> context.enqueueWork(() -> hello(payload)));
        event.register(WeatherPayloads.Frame.TYPE, (payload, context) -> context.enqueueWork(() -> frame(payload)));
    }

    /** Attaches a fresh mirror to the client level, or hands the level back to vanilla. */
    static void hello(WeatherPayloads.Hello hello) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only a level that carries a weather holder takes part; any other level keeps vanilla
        // weather.
        if (!(level instanceof WeatherHolder holder)) return;
        // The old mirror's sounds stop before it is replaced or removed.
        WeatherSounds.stop();
        // Null winds is the server handing the level back to vanilla: the holder is cleared.
        holder.melnevex$setWeather(hello.winds() == null ? null : new ClientWeather(hello));
    }

    /** Applies a frame to the level's mirror. */
    static void frame(WeatherPayloads.Frame frame) {
        ClientLevel level = Minecraft.getInstance().level;
        // A frame arriving before a hello, or after vanilla took back the level, is dropped.
        if (level == null || !(LocalWeathers.view(level) instanceof ClientWeather weather)) return;
        weather.apply(frame);
    }

    void apply(WeatherPayloads.Frame frame) {
        mirror.setClock(frame.clock(), frame.drift(), frame.speed(), frame.frontal(), frame.frozen());
        // A frame without systems leaves the current ones in place.
        if (frame.systems() != null) mirror.setSystems(frame.systems());
        mirror.apply(frame.cells(), frame.holds());
        // Cached columns were read from the old cells and must not outlive this change.
        columns.invalidate();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // While paused the mirror does not advance and the readings hold still.
        if (level == null || mc.isPaused() || !(LocalWeathers.view(level) instanceof ClientWeather weather)) return;
        weather.step(mc, level);
    }

    /** One client tick: the mirror moves on, and the camera readings follow it. */
    void step(Minecraft mc, ClientLevel level) {
        mirror.tick();
        // The mirror moved, so cached columns are stale every tick.
        columns.invalidate();
        flash.tick();
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        Sample here = mirror.sample(camera.x, camera.z);
        // Each tick closes 15% of the gap: easing from 0 toward 1 gives 0.15, then 0.2775.
        wind += (here.wind() - wind) * EASE;
        windX += (here.windX() - windX) * EASE;
        windZ += (here.windZ() - windZ) * EASE;
        BlockPos pos = BlockPos.containing(camera);
        boolean snow = level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel())
                == Biome.Precipitation.SNOW;
        // Blizzard only where the biome snows at the camera; elsewhere it eases back to 0.
        float wantBlizzard = snow ? WeatherLook.blizzard(here.precipitation(), here.wind()) : 0F;
        blizzard += (wantBlizzard - blizzard) * EASE;
        // The previous value is kept for the partial-tick blend in whiteout().
        oWhiteout = whiteout;
        whiteout += (WeatherLook.whiteout(here.precipitation(), here.wind(), snow) - whiteout) * EASE;
        boolean calm = WeatherClientConfig.calm();
        // Fall and wander are running phases; wrapped together so the pair keeps its precision.
        oSnowFall = snowFall;
        // The old value is saved first so snowFall(partialTicks) blends between the last two
        // ticks.
        snowFall += WeatherLook.snowFall(blizzard, calm);
        // Both values drop by the same 256, so their difference, and with it the interpolation, is
        // unchanged by the wrap.
        if (snowFall > 256F) {
            snowFall -= 256F;
            oSnowFall -= 256F;
        }
        oSnowWander = snowWander;
        snowWander += WeatherLook.snowWander(blizzard, calm);
        if (snowWander > 256F) {
            snowWander -= 256F;
            oSnowWander -= 256F;
        }
        nearby = peakAround(Mth.floor(camera.x), Mth.floor(camera.z),
                mc.options.weatherRadius().get());
        float exposure = WeatherLook.exposure(level.getBrightness(LightLayer.SKY, pos));
        WeatherSounds.tick(mc, camera, windX, windZ, wind, blizzard, exposure);
    }

    /** The strongest precipitation on a coarse lattice around a column, out to a radius. */
    private float peakAround(int x, int z, int radius) {
        float peak = 0F;
        // The lattice starts at -radius in steps of 8 and may miss the centre: radius 10 samples
        // -10, -2 and 6.
        for (int dz = -radius; dz <= radius; dz += NEARBY_STEP) {
            for (int dx = -radius; dx <= radius; dx += NEARBY_STEP) {
                peak = Math.max(peak, columns.precipitation(x + dx, z + dz));
            }
        }
        // The camera's own column is added because the lattice may skip it.
        return Math.max(peak, columns.precipitation(x, z));
    }

    // The view ------------------------------------------------------------------------------------

    @Override
    public WeatherState state() {
        return mirror.state();
    }

    @Override
    public ColumnCache columns() {
        return columns;
    }

    @Override
    public double tendency(double x, double z) {
        return mirror.tendency(x, z);
    }

    /** Per-column precipitation, for the renderer's field. */
    public PrecipitationField.Sampler precipitation() {
        // Reads the live cache, so later invalidations show through.
        return columns::precipitation;
    }

    /** Wind strength at the camera, eased. */
    public float wind() {
        return wind;
    }

    /** Blizzard strength at the camera, 0 where no snow falls. */
    public float blizzard() {
        return blizzard;
    }

    /** The wind's direction at the camera, as a unit vector. */
    public float windX() {
        return windX;
    }

    public float windZ() {
        return windZ;
    }

    /** How far the snow sheet has fallen, in texture units. */
    public float snowFall(float partialTicks) {
        return oSnowFall + (snowFall - oSnowFall) * partialTicks;
    }

    /** How far snowflakes have wandered sideways, in texture units. */
    public float snowWander(float partialTicks) {
        return oSnowWander + (snowWander - oSnowWander) * partialTicks;
    }

    /** The strongest precipitation within the weather radius of the camera. */
    public float nearby() {
        return nearby;
    }

    /** A bolt's thunder was heard at this distance; the flash it brings is dimmed by it. */
    public void noteBolt(ClientLevel level, float distance) {
        boltDistance = distance;
        // Game time is kept so askFlash can match the bolt to the flash of the same or next tick.
        boltTick = level.getGameTime();
    }

    // Static hooks for the level mixin and the fog ------------------------------------------------

    /**
     * A vanilla lightning flash is about to start. Where the local weather owns the level it is
     * taken over: the soft flash starts (if the bolt is a new one and the window allows it) and
     * vanilla's flash is dropped.
     */
    public static boolean askFlash(ClientLevel level) {
        // False lets vanilla's flash go ahead; true drops it.
        if (!(LocalWeathers.view(level) instanceof ClientWeather weather)) return false;
        long now = level.getGameTime();
        // A bolt heard this tick or the last one dims the flash by its distance; an unheard one is near.
        float distance = now - weather.boltTick <= 1 ? weather.boltDistance : Float.NaN;
        // With no bolt yet, now - boltTick overflows and passes the check, but boltDistance is
        // still NaN, so the flash counts as unheard.
        weather.flash.ask(now, WeatherClientConfig.flashBrightness() * SkyFlash.distanceFactor(distance));
        return true;
    }

    /** The sky light factor with the soft flash added. */
    public static Float flashSkyLight(ClientLevel level, Float skyFactor) {
        if (!(LocalWeathers.view(level) instanceof ClientWeather weather)) return skyFactor;
        float f = weather.flash.level();
        // The flash lifts the sky toward full light: a factor of 0.2 with a flash of 0.5 gives
        // 0.6.
        return f <= 0F ? skyFactor : skyFactor + (1F - skyFactor) * f;
    }

    /** The sky colour with the soft flash added. */
    public static Vector3fc flashSkyColour(ClientLevel level, Vector3fc skyColor) {
        if (!(LocalWeathers.view(level) instanceof ClientWeather weather)) return skyColor;
        float f = weather.flash.level();
        // A copy is lerped, so the caller's colour is never changed.
        return f <= 0F ? skyColor : new Vector3f(skyColor).lerp(FLASH_SKY, f);
    }

    /** The blizzard whiteout at the camera, 0..1, scaled by the client's setting. */
    public static float whiteout(@Nullable ClientLevel level, float partialTicks) {
        // No level, or vanilla weather, means no whiteout.
        if (level == null || !(LocalWeathers.view(level) instanceof ClientWeather weather)) return 0F;
        float w = weather.oWhiteout + (weather.whiteout - weather.oWhiteout) * partialTicks;
        return w * WeatherClientConfig.whiteoutStrength();
    }
}
