/*
 * Lets a PrecipitationRenderer take over rain and snow rendering for levels it reports as local.
 * extractRenderState creates the renderer lazily and cancels vanilla when it extracts. If the
 * renderer owns the frame, prepare then builds its mesh and fills the vanilla renderer's vertex
 * buffer, topology, index count and textures, so the vanilla draw path uses them. close releases
 * the renderer together with the vanilla renderer.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.client.PrecipitationRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.nio.ByteBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
abstract class WeatherEffectRendererMixin {
    @Shadow
    @Final
    private TextureManager textureManager;
    @Shadow
    @Nullable
    private AbstractTexture rainTexture;
    @Shadow
    @Nullable
    private AbstractTexture snowTexture;
    @Shadow
    @Nullable
    private PrimitiveTopology primitiveTopology;
    @Shadow
    private int indexCount;
    /**
     * Null until the first extract in a level for which PrecipitationRenderer.local is true; once
     * created it is kept and the local check is not repeated.
     */
    @Unique
    @Nullable
    private PrecipitationRenderer melnevex$columns;

    /**
     * The body is replaced by the vanilla method when the mixin is applied, so the throw is never
     * reached.
     */
    @Shadow
    private void uploadVertexBuffer(ByteBuffer buffer) {
        throw new AssertionError();
    }

    /** Creates the local renderer on first use in a local level; when it extracts, vanilla is skipped. */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void melnevex$localColumns(ClientLevel level, float partialTicks, Vec3 cameraPos,
                                       WeatherRenderState state, CallbackInfo ci) {
        PrecipitationRenderer columns = melnevex$columns;
        if (columns == null) {
            if (!PrecipitationRenderer.local(level)) {
                return;
            }
            melnevex$columns = columns = new PrecipitationRenderer();
        }
        if (columns.extract(level, partialTicks, cameraPos, state)) {
            ci.cancel();
        }
    }

    @Inject(method = "prepare", at = @At("HEAD"), cancellable = true)
    private void melnevex$localVertices(Vec3 cameraPos, WeatherRenderState state, CallbackInfo ci) {
        PrecipitationRenderer columns = melnevex$columns;
        // Vanilla prepare is cancelled before building, so a null mesh leaves the previous buffer
        // state untouched.
        if (columns != null && columns.owns()) {
            ci.cancel();
            MeshData mesh = columns.build(cameraPos, state);
            if (mesh == null) {
                return;
            }
            // Topology and index count are copied into fields before try-with-resources closes the
            // mesh, because they are needed after it.
            try (MeshData data = mesh) {
                uploadVertexBuffer(mesh.vertexBuffer());
                primitiveTopology = mesh.drawState().primitiveTopology();
                indexCount = mesh.drawState().indexCount();
            }
            // Makes sure the shared sequential index buffer is large enough for this mesh's index
            // count.
            RenderSystem.getSequentialBuffer(primitiveTopology).requestIndexCount(indexCount);
            rainTexture = textureManager.getTexture(PrecipitationRenderer.rainTexture());
            snowTexture = textureManager.getTexture(PrecipitationRenderer.snowTexture());
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void melnevex$freeColumns(CallbackInfo ci) {
        if (melnevex$columns != null) {
            melnevex$columns.close();
        }
    }
}
