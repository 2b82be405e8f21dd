package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.core.environment.WeatherInstruments;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A handheld instrument: using it reads the environment at the player's eyes and shows the
 * reading once in the overlay.
 */
public class InstrumentItem extends Item {

    private final Instrument instrument;

    public InstrumentItem(Instrument instrument, Properties properties) {
        super(properties);
        this.instrument = instrument;
    }

    public Instrument instrument() {
        return instrument;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server reads; the client returns success at once so the hand still swings,
        // without reading a second time.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The reading is taken at the block holding the eyes, not the feet, so a player wading at
        // head height reads water or air as the head does.
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        Reading r = Environment.read(level, eyes);
        // Only the barometer and the wind vane also read the forecaster.
        InstrumentForecast.Report weather = (instrument == Instrument.BAROMETER || instrument == Instrument.WIND_VANE)
                ? InstrumentForecast.read(level, eyes) : null;
        // The overlay shows the reading once; nothing here refreshes it while the item is held.
        player.sendOverlayMessage(message(instrument, r, weather));
        // A short cooldown between readings.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        // SUCCESS_SERVER marks that the server did the work, matching the early SUCCESS returned
        // on the client.
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The reading as the instrument would state it. */
    public static Component message(Instrument instrument, Reading r) {
        // With no forecast the barometer falls back to its plain message and the wind vane to its
        // ".none" message.
        return message(instrument, r, null);
    }

    /**
     * As {@link #message(Instrument, Reading)}, further using the forecaster's answer at this place.
     * Only the barometer and the wind vane use it: the rest read the column and nothing else.
     */
    public static Component message(Instrument instrument, Reading r, InstrumentForecast.@Nullable Report weather) {
        // Every message key is built from the instrument id, so a new Instrument needs its own
        // keys and a case in the switch below.
        String key = "message.melnevex_environment." + instrument.id();
        // The switch covers each Instrument, so adding a constant fails to compile until it gets a
        // case here.
        return switch (instrument) {
            // With a forecast, the "local" message adds the tendency, the change and the outlook;
            // without one, the plain message shows the reading's own trend.
            case BAROMETER -> weather != null
                    ? Component.translatable(key + ".local",
                            Units.pressure(r.pressureKpa()), tendency(weather.words()),
                            Math.abs(weather.change()) < 0.05 ? "0.0" : String.format(Locale.ROOT, "%+.1f", weather.change()),
                            forecast(weather))
                    : Component.translatable(key,
                            Units.pressure(r.pressureKpa()), Units.atmospheres(r.pressureAtm()), trend(r.trend()));
            case DEPTH_GAUGE -> r.underwater()
                    ? Component.translatable(key,
                            Units.metres(r.depthM()), Units.atmospheres(r.pressureAtm()),
                            zone(r.zone()), Units.metres(r.floorM()))
                    : Component.translatable(key + ".dry");
            // Cover of at least one metre uses the ".under" wording, which also gives the cover;
            // anything less reads as open sky.
            case ALTIMETER -> r.coverM() >= 1.0
                    ? Component.translatable(key + ".under",
                            Units.altitude(r.altitudeM()), Units.metres(r.coverM()))
                    : Component.translatable(key, Units.altitude(r.altitudeM()));
            case THERMOMETER -> Component.translatable(key,
                    Units.celsius(r.temperatureC()), medium(r));
            case DIVE_COMPUTER -> r.underwater()
                    ? Component.translatable(key + ".depth",
                            Units.metres(r.depthM()), Units.atmospheres(r.pressureAtm()))
                    : Component.translatable(key + ".dry");
            // Beaufort force, direction, speed and the direction of low pressure, or calm.
            case WIND_VANE -> {
                // The wind comes only from the forecast, so without one the vane says it has no
                // reading.
                if (weather == null) {
                    yield Component.translatable(key + ".none");
                }
                WeatherInstruments.Wind wind = weather.wind();
                yield wind.calm()
                        ? Component.translatable(key + ".calm")
                        : Component.translatable(key,
                                beaufort(wind), WeatherInstruments.compass(wind.from()),
                                String.format(Locale.ROOT, "%.1f", wind.speed()),
                                WeatherInstruments.compass(wind.low()));
            }
        };
    }

    /** A pressure {@linkplain Reading.Trend trend} as the instrument words it. */
    public static Component trend(Reading.Trend trend) {
        // Enum names are lower-cased under Locale.ROOT so the key does not change with the
        // server's locale; TRENDNAME would become "trendname" everywhere.
        return Component.translatable("trend.melnevex_environment." + trend.name().toLowerCase(Locale.ROOT));
    }

    /** The barometer's word for the forecaster's pressure tendency. */
    public static Component tendency(WeatherInstruments.Tendency words) {
        return Component.translatable("tendency.melnevex_environment." + words.id());
    }

    /** The forecaster's outlook, worded by whether the pressure falls. */
    public static Component forecast(InstrumentForecast.Report weather) {
        // The outlook picks its own key from whether the pressure falls, so one outlook can carry
        // two wordings.
        return Component.translatable("forecast.melnevex_environment." + weather.outlook().key(weather.falls()));
    }

    /** The wind's Beaufort force as named. */
    public static Component beaufort(WeatherInstruments.Wind wind) {
        return Component.translatable("wind.melnevex_environment.beaufort." + wind.id());
    }

    /** A {@linkplain Reading.LightZone light zone} as named. */
    public static Component zone(Reading.LightZone zone) {
        return Component.translatable("zone.melnevex_environment." + zone.name().toLowerCase(Locale.ROOT));
    }

    /** The medium the thermometer read in; water is named as sea or fresh water. */
    public static Component medium(Reading r) {
        // Water is split into "sea" or "fresh_water" by salt; any other medium uses its
        // lower-cased enum name as the key.
        String medium = r.medium() == Reading.Medium.WATER
                ? (r.salt() ? "sea" : "fresh_water") : r.medium().name().toLowerCase(Locale.ROOT);
        return Component.translatable("medium.melnevex_environment." + medium);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip key comes from the instrument id; the hint line is the same for every
        // instrument.
        String key = "item.melnevex_environment." + instrument.id();
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_environment.instrument.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
