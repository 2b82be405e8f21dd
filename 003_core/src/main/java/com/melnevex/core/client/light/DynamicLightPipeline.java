package com.melnevex.core.client.light;

import com.melnevex.core.MelneVexCore;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.pipeline.PipelineModifier;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;

/**
 * Pipeline modifier that adds the dynamic light bind group and shader define to
 * the terrain pipelines.
 */
public final class DynamicLightPipeline {

    /** Key of the pipeline modifier. */
    static final ResourceKey<PipelineModifier> KEY = ResourceKey.create(
        PipelineModifier.MODIFIERS_KEY,
        Identifier.fromNamespaceAndPath("melnevex_core", "dynamic_light")
    );

    /** Shader define set on modified pipelines. */
    public static final String DEFINE = "HH_DYNLIGHT";

    /** Bind group layout holding the field's info, index and brick buffers. */
    public static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
        .withUniform(DynamicLightGpu.INFO, UniformType.UNIFORM_BUFFER)
        .withUniform(DynamicLightGpu.INDEX, UniformType.TEXEL_BUFFER, GpuFormat.RGBA16_UINT)
        .withUniform(DynamicLightGpu.BRICKS, UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
        .build();

    /** The only vertex shader this modifier applies to. */
    private static final Identifier TERRAIN_SHADER = Identifier.withDefaultNamespace("core/terrain");

    /** Modified pipeline per original pipeline. */
    private static final Map<RenderPipeline, RenderPipeline> MODIFIED = new ConcurrentHashMap<>();

    /** Not yet checked. */
    private static final int UNKNOWN = 0;
    /** Every modified terrain pipeline compiled. */
    private static final int GOOD = 1;
    /** Some modified terrain pipeline failed to compile. */
    private static final int BROKEN = 2;

    /**
     * Read and written without locking; healthy, begin and end expect to run on the render thread.
     */
    private static int health = UNKNOWN;

    /** Number of modifier pushes made by {@link #begin} not yet popped by {@link #end}. */
    private static int depth;

    private DynamicLightPipeline() {}

    static void registerModifier(final RegisterPipelineModifiersEvent event) {
        event.register(KEY, DynamicLightPipeline::modify);
    }

    static void registerPipelines(final RegisterRenderPipelinesEvent event) {
        for (final RenderPipeline pipeline : terrainPipelines()) {
            // Registered as optional so a compile failure does not stop loading; healthy() detects
            // it later.
            event.registerOptionalPipeline(modify(pipeline, nameFor(pipeline)));
        }
    }

    /**
     * The modifier proper. Non-terrain pipelines are returned unchanged; terrain
     * pipelines get the layout and define, built once and cached.
     */
    static RenderPipeline modify(final RenderPipeline pipeline, final Identifier name) {
        if (!isTerrain(pipeline)) {
            return pipeline;
        }
        // Cached per original so repeated modifier calls return the same pipeline object instead
        // of building new ones.
        return MODIFIED.computeIfAbsent(pipeline, surrogate ->
            surrogate.toBuilder()
                // Each modified pipeline is named after its original.
                .withLocation(nameFor(surrogate))
                .withBindGroupLayout(LAYOUT)
                .withShaderDefine(DEFINE)
                .build()
        );
    }

    private static Identifier nameFor(final RenderPipeline pipeline) {
        // The key's colon becomes a slash, so names end in
        // "/transform/melnevex_core/dynamic_light".
        return pipeline.getLocation().withSuffix("/transform/" + KEY.identifier().toString().replace(":", "/"));
    }

    /**
     * Whether the pipeline uses the terrain vertex shader, fills polygons and
     * binds the light map ({@code Sampler2}).
     */
    static boolean isTerrain(final RenderPipeline pipeline) {
        // Pipelines with other vertex shaders lack the inputs the light define expects.
        if (!TERRAIN_SHADER.equals(pipeline.getShaders().get(ShaderType.VERTEX))) {
            return false;
        }

        // Wireframe and other non-fill modes are left as they are.
        if (pipeline.getPolygonMode() != PolygonMode.FILL) {
            return false;
        }

        for (final BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            for (final BindGroupLayout.UniformDescription uniform : layout.uniforms()) {
                // Only pipelines that bind the light map are changed, since the dynamic light is
                // combined with it.
                if (uniform.name().equals("Sampler2")) {
                    return true;
                }
            }
        }

        return false;
    }

    /** The vanilla terrain pipelines, including the OIT ones, that pass {@link #isTerrain}. */
    static List<RenderPipeline> terrainPipelines() {
        final List<RenderPipeline> all = new ArrayList<>(List.of(
            RenderPipelines.SOLID_TERRAIN,
            RenderPipelines.SOLID_TERRAIN_MULTIDRAW,
            RenderPipelines.CUTOUT_TERRAIN,
            RenderPipelines.CUTOUT_TERRAIN_MULTIDRAW,
            RenderPipelines.TRANSLUCENT_TERRAIN,
            RenderPipelines.TRANSLUCENT_TERRAIN_MULTIDRAW
        ));
        for (final OitPipelineSet set : List.of(
            RenderPipelines.OIT_TERRAIN,
            RenderPipelines.OIT_TERRAIN_MULTIDRAW
        )) {
            all.add(set.depthBoundsPipeline());
            all.add(set.transmittancePipeline());
            all.add(set.accumulatePipeline());
        }

        // The candidate list is filtered by the same test as modify, so every pipeline checked
        // here is one the modifier changes.
        all.removeIf(pipeline -> !isTerrain(pipeline));
        return all;
    }

    /** Forces the next {@link #healthy} call to check again. */
    static void resourcesReloaded() {
        health = UNKNOWN;
    }

    /**
     * Whether every modified terrain pipeline compiled. Checked once, with the
     * modifier pushed, until resources are reloaded.
     */
    static boolean healthy() {
        if (health != UNKNOWN) {
            return health == GOOD;
        }

        // Set to good before the loop so a single failure can switch it to broken and stop.
        health = GOOD;
        // The lookups go through the modifier, so the modified versions are the ones tested.
        RenderSystem.pushPipelineModifier(KEY);
        try {
            for (final RenderPipeline pipeline : terrainPipelines()) {
                if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) {
                    health = BROKEN;
                    MelneVexCore.LOGGER.warn(
                        "Dynamic lights: terrain pipeline {} did not compile with {}; re-meshing instead",
                        pipeline.getLocation(), DEFINE
                    );
                    break;
                }
            }
        }
        finally {
            // Popped in finally so a failing lookup cannot leave the modifier on the stack.
            RenderSystem.popPipelineModifier();
        }

        return health == GOOD;
    }

    /**
     * Binds the terrain light field and pushes the modifier, if the field can
     * draw and the pipelines are healthy. Returns whether it did.
     */
    static boolean begin(final RenderPass pass) {
        final LevelLightField field = DynamicLights.fieldForTerrain();
        // healthy() runs last, so the check and its push happen only once a drawable field exists.
        if (field != null && field.drawable() && healthy()) {
            field.bind(pass);
            // Pushed after binding, so pipelines chosen under the modifier find the field's
            // buffers set.
            RenderSystem.pushPipelineModifier(KEY);
            depth++;
            return true;
        }
        return false;
    }

    /** Pops the modifier pushed by a successful {@link #begin}, if any. */
    static void end() {
        // A call with no successful begin before it does nothing.
        if (depth == 0) {
            return;
        }
        depth--;
        RenderSystem.popPipelineModifier();
    }
}
