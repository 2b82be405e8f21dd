package com.melnevex.environment.client;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.NeedleDirectionHelper;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;

import org.jspecify.annotations.Nullable;

/// The wind-vane needle, pointing where the wind comes *from*, **relative to the holder's facing**.
///
/// The wobble is [NeedleDirectionHelper]'s: the needle eases toward the wind direction instead of jumping.
///
/// Calm air leaves the needle where it last settled; before any wind has been seen it reads `0`.
@EventBusSubscriber(modid = "melnevex_environment", value = Dist.CLIENT)
public final class WindVaneAngle implements RangeSelectItemModelProperty {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_environment", "wind_vane");
    public static final MapCodec<WindVaneAngle> MAP_CODEC = MapCodec.unit(WindVaneAngle::new);

    /**
     * One needle per property instance, so every stack drawn with this property shares the same
     * easing state and the same last wind.
     */
    private final Needle needle = new Needle();

    @SubscribeEvent
    static void register(final RegisterRangeSelectItemModelPropertyEvent event) {
        event.register(ID, MAP_CODEC);
    }

    @Override
    public float get(final ItemStack stack, final @Nullable ClientLevel level, final @Nullable ItemOwner owner,
            final int seed) {
        return needle.get(stack, level, owner, seed);
    }

    @Override
    public MapCodec<WindVaneAngle> type() {
        return MAP_CODEC;
    }

    /// Where the wind comes from, as the needle must read it: a fraction of a turn relative to the given heading.
    ///
    ///@param windFrom       degrees the wind blows from
    ///@param playerRotation the heading to measure against, in degrees
    ///@return the dial rotation in `[0, 1)`
    public static float relative(final double windFrom, final double playerRotation) {
        // Example: wind from 90 with heading 0 gives 0.25; wind from 10 with heading 350 gives
        // -340 / 360, which positiveModulo lifts to 0.0556.
        return (float) Mth.positiveModulo((windFrom - playerRotation) / 360.0, 1.0);
    }

    /// The wobbling needle plus the last wind it actually saw, so calm air or a missing reading leaves the
    /// needle where it settled.
    private static final class Needle extends NeedleDirectionHelper {
        private final Wobbler wobbler;
        /**
         * NaN marks that no wind has been seen yet, which is what makes the needle read 0 until
         * the first non-calm reading.
         */
        private double lastFrom = Double.NaN;

        Needle() {
            // Wobbling needle, eased toward the wind direction.
            super(true);
            // Must come after super(true), because newWobbler belongs to the helper that
            // constructor sets up.
            wobbler = newWobbler(0.8F);
        }

        @Override
        protected float calculate(final ItemStack stack, final ClientLevel level, final int seed,
                final ItemOwner owner) {
            final Vec3 at = owner.position();
            final LocalWeather.Conditions c = LocalWeather.of(level, at.x, at.z);
            if (c != null) {
                final WeatherInstruments.Wind wind = WeatherInstruments.Wind.of(c, true);
                // Calm air gives no direction: the needle rests where the last wind put it.
                if (!wind.calm()) lastFrom = wind.from();
            }

            // No wind seen yet.
            if (Double.isNaN(lastFrom)) return 0.0f;

            final long time = level.getGameTime();
            // The wobbler is fed the wind in turns, not degrees, so 270 degrees goes in as 0.75;
            // shouldUpdate stops the needle easing more than once per game tick when several
            // stacks are rendered.
            if (wobbler.shouldUpdate(time)) wobbler.update(time, (float) (lastFrom / 360.0));

            // The wobbler works in turns; convert back to degrees and measure against the holder's heading.
            return relative(wobbler.rotation() * 360.0, owner.getVisualRotationYInDegrees() + 180.0F);
        }
    }
}
