package com.melnevex.environment.weather.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The whiteout in the air: pulls the atmospheric fog in and whitens its colour, leaving fog
 * alone in fluids and under blindness or darkness.
 */
final class WeatherFog {
    /** Whiteout strengths at or below this leave the fog untouched. */
    private static final float NONE = 0.002f;
    /** Scratch for {@link WeatherLook#whiten}, reused frame to frame. */
    private static final float[] RGB = new float[3];

    private WeatherFog() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener(WeatherFog::distances);
        NeoForge.EVENT_BUS.addListener(WeatherFog::colour);
    }

    private static void distances(ViewportEvent.RenderFog event) {
        // Only open-air fog is pulled in; fluid, blindness and other fog environments keep their
        // own distances.
        if (!(event.getEnvironment() instanceof AtmosphericFogEnvironment)) return;
        float w = ClientWeather.whiteout(Minecraft.getInstance().level, event.getPartialTick());
        // Below the threshold the fog is left exactly as vanilla set it, avoiding needless writes
        // for a negligible whiteout.
        if (w <= NONE) return;
        FogData fog = event.getFogData();
        // End first, then start relative to the NEW end: it must never exceed it.
        fog.environmentalEnd = WeatherLook.fogEnd(w, fog.environmentalEnd);
        fog.environmentalStart = WeatherLook.fogStart(fog.environmentalStart, fog.environmentalEnd);
        // Sky and clouds end no farther than the whiteout.
        fog.skyEnd = Math.min(fog.skyEnd, fog.environmentalEnd);
        fog.cloudEnd = Math.min(fog.cloudEnd, fog.environmentalEnd);
    }

    private static void colour(ViewportEvent.ComputeFogColor event) {
        Camera camera = event.getCamera();
        // No whitening in fluids or under blindness or darkness.
        if (camera.getFluidInCamera() != FogType.NONE) return;
        if (camera.entity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        float w = ClientWeather.whiteout(Minecraft.getInstance().level, event.getPartialTick());
        // Colour and distance read the same whiteout, so the tint and the pulled-in fog rise
        // together.
        if (w <= NONE) return;
        // The shared scratch array is only safe because fog colour is computed on the render
        // thread one event at a time.
        RGB[0] = event.getRed();
        RGB[1] = event.getGreen();
        RGB[2] = event.getBlue();
        WeatherLook.whiten(w, RGB);
        event.setRed(RGB[0]);
        event.setGreen(RGB[1]);
        event.setBlue(RGB[2]);
    }
}
