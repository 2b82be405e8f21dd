/*
 * Builds two render pipelines when the registration event fires and keeps them in static fields
 * for the portal pass to fetch. Both are built and registered inside a single register call. Until
 * that call, both getters return null, and isRegistered lets callers check first. The composite
 * pipeline draws the aperture mesh with projection, transforms and a sampled texture. The preview
 * pipeline draws positions with only a texture.
 */
package com.melnevex.portals.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The two render pipelines the portal pass draws with, registered through
 * {@link RegisterRenderPipelinesEvent}.
 */
public final class PortalPipelines {

    /** The aperture mesh: a position and two UV sets. */
    private static final VertexFormat APERTURE_FORMAT =
            VertexFormat.builder(0)
                    .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                    .addAttribute("UV0", GpuFormat.RG32_FLOAT)
                    .addAttribute("UV3", GpuFormat.RG32_FLOAT)
                    .build();

    /**
     * Null until register has run; each register call replaces it.
     */
    private static RenderPipeline composite;
    private static RenderPipeline preview;

    private PortalPipelines() {
    }

    /**
     * Must run before composite() or preview() are used. A repeated call builds fresh pipelines
     * and overwrites both fields.
     */
    public static void register(RegisterRenderPipelinesEvent event) {
        // Culling is off, so triangles draw whatever their winding. The depth test passes where
        // the fragment depth is greater than or equal to the stored depth.
        composite = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "portal/composite"))
                .withVertexShader(Identifier.fromNamespaceAndPath("melnevex_portals", "core/portal"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("melnevex_portals", "core/portal"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexBinding(0, APERTURE_FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withCull(false)
                .build();
        event.registerPipeline(composite);

        // With an empty depth-stencil state, no depth test is set for this pipeline. Only SAMPLER0
        // is bound, so the shader gets no projection or transform bind groups. Vertices carry only
        // a position.
        preview = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "portal/preview"))
                .withVertexShader(Identifier.fromNamespaceAndPath("melnevex_portals", "core/portal_preview"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("melnevex_portals", "core/portal_preview"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .build();
        event.registerPipeline(preview);
    }

    public static RenderPipeline composite() {
        return composite;
    }

    public static RenderPipeline preview() {
        return preview;
    }

    /**
     * True only once register has filled both fields.
     */
    public static boolean isRegistered() {
        return composite != null && preview != null;
    }
}
