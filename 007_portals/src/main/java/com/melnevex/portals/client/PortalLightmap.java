package com.melnevex.portals.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3fc;

/**
 * Keeps the exit on the lighting it renders under.
 *
 * <p>The lightmap state can be captured and restored, and a destination sample
 * can be built that keeps the eye's player-side values (block factor,
 * brightness, darkness, night vision intensity, boss overlay darkening) while
 * taking the sky factor, light colours and tints from the exit's environment.
 */
public final class PortalLightmap {

    /**
     * Environment attributes are always sampled at a partial tick of 1.
     */
    private static final float PARTIAL = 1.0F;

    private PortalLightmap() {
    }

    /** A frame's worth of lightmap uniforms, copied so the capture outlives the frame. */
    public record Sample(
            float blockFactor,
            Vector3fc blockLightTint,
            float skyFactor,
            Vector3fc skyLightColor,
            Vector3fc ambientColor,
            float brightness,
            float darknessEffectScale,
            float nightVisionEffectIntensity,
            Vector3fc nightVisionColor,
            float bossOverlayWorldDarkening) {
    }

    public static Sample capture(LightmapRenderState state) {
        return new Sample(
                state.blockFactor, state.blockLightTint, state.skyFactor, state.skyLightColor,
                state.ambientColor, state.brightness, state.darknessEffectScale,
                state.nightVisionEffectIntensity, state.nightVisionColor,
                state.bossOverlayWorldDarkening);
    }

    public static void apply(LightmapRenderState state, Sample sample) {
        state.blockFactor = sample.blockFactor();
        state.blockLightTint = sample.blockLightTint();
        state.skyFactor = sample.skyFactor();
        state.skyLightColor = sample.skyLightColor();
        state.ambientColor = sample.ambientColor();
        state.brightness = sample.brightness();
        state.darknessEffectScale = sample.darknessEffectScale();
        state.nightVisionEffectIntensity = sample.nightVisionEffectIntensity();
        state.nightVisionColor = sample.nightVisionColor();
        state.bossOverlayWorldDarkening = sample.bossOverlayWorldDarkening();
        // Have the lightmap recomputed from the new values.
        state.needsUpdate = true;
    }

    /**
     * The eye's user settings over the exit's environment.
     *
     * <p>The brightness option is taken from the eye, so the player's setting
     * applies to the exit as well.
     */
    public static Sample destination(Sample eyes, Camera camera, ClientLevel level) {
        // The probe belongs to the camera, so the camera must already be placed at the exit for
        // these values to describe the exit.
        EnvironmentAttributeProbe probe = camera.attributeProbe();
        float sky = probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, PARTIAL);
        // Add the end flash term, unless flashes are hidden in the options.
        EndFlashState flash = level.endFlashState();
        Minecraft mc = Minecraft.getInstance();
        if (flash != null && !mc.options.hideLightningFlash().get()) {
            float i = flash.getIntensity(PARTIAL);
            // When the boss overlay creates world fog, the flash is cut to a third. For example,
            // an intensity of 0.6 adds 0.2 instead.
            sky += mc.gui.hud.getBossOverlay().shouldCreateWorldFog() ? i / 3F : i;
        }
        return new Sample(
                eyes.blockFactor(),
                probe.getValue(EnvironmentAttributes.BLOCK_LIGHT_TINT, PARTIAL),
                sky,
                probe.getValue(EnvironmentAttributes.SKY_LIGHT_COLOR, PARTIAL),
                probe.getValue(EnvironmentAttributes.AMBIENT_LIGHT_COLOR, PARTIAL),
                eyes.brightness(),
                eyes.darknessEffectScale(),
                eyes.nightVisionEffectIntensity(),
                probe.getValue(EnvironmentAttributes.NIGHT_VISION_COLOR, PARTIAL),
                eyes.bossOverlayWorldDarkening());
    }
}
