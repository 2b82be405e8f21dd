package com.melnevex.portals.mixin;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalRegistry;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks inside a portal opening have no collision on the server, so entities can walk
 * into the opening.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class PortalCollisionMixin {

    /** Cached portal registry, resolved again only when the server instance changes. */
    @Unique
    private static volatile Map.Entry<MinecraftServer, PortalRegistry> melnevex$registry;

    /**
     * Runs at the head of every block state's collision query; returning early keeps the vanilla
     * shape, setting a value replaces it.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;"
            + "Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/phys/shapes/CollisionContext;)"
            + "Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void melnevex$openingHasNoCollision(BlockGetter level, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // Client levels and a null position fall straight through to the vanilla shape.
        if (!(level instanceof ServerLevel sl) || pos == null) return;
        // The portal registry lives in the server's world data, so only server levels are checked.
        MinecraftServer server = sl.getServer();
        var cached = melnevex$registry;
        // The cache is keyed by server identity, so a new server in the same JVM resolves its own
        // registry instead of reusing the old one's.
        if (cached == null || cached.getKey() != server) {
            // Map.entry rejects null keys and values, so the server and its registry must both be
            // present here.
            cached = Map.entry(server, server.getDataStorage()
                    .computeIfAbsent(PortalWorldData.TYPE).portals());
            // Racing threads may each build an entry, but any of them is equivalent for the same
            // server, and the volatile write publishes the whole pair at once.
            melnevex$registry = cached;
        }
        if (cached.getValue().openings().interior(sl.dimension(), pos)) {
            // Empty shape means no collision at all for this position, whatever block stands
            // there.
            cir.setReturnValue(Shapes.empty());
        }
    }
}
