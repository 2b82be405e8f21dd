/*
 * Bundles the world context, level, render state, camera, render target and endpoint path that one
 * portal view renders with. The accessors read through the world context when one is present, so a
 * view may carry only a level, and they tolerate a null path.
 */
package com.melnevex.portals.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Per-view resources for one portal view. */
public record PortalView(
        long id,
        PortalWorldRuntime.Context world,
        ClientLevel level,
        LevelRenderState renderState,
        Camera camera,
        RenderTarget target,
        PortalViewPath path,
        int depth) {

    /**
     * The context's level takes precedence over the level field; the result is null only when both
     * are absent.
     */
    public ResourceKey<Level> dimension() {
        if (world != null) return world.level.dimension();
        return level == null ? null : level.dimension();
    }

    public ParticleEngine particles() {
        return world == null ? null : world.particles;
    }

    /**
     * Null for a null path or for ROOT.
     */
    public Identifier lastPortal() {
        return path == null ? null : path.last();
    }

    public String describe() {
        return "view=" + id + " dimension=" + dimension() + " depth=" + depth
                + " path=" + (path == null ? "none" : path.describe());
    }
}
