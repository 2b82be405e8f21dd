package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the wrap tile to the level and its tick queues, wraps mounts carrying
 * players and moves joining players into the wrapped area.
 */
@Mixin(ServerLevel.class)
public abstract class WrapServerLevelMixin {

    /** The level and its block and fluid ticks share the chunk source's tile. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$learnTile(CallbackInfo callback) {
        // The level's tile comes from its chunk source, which must already have learned it in its
        // own constructor.
        ServerLevel self = (ServerLevel) (Object) this;
        WrapTile tile = Wrapped.of(self.getChunkSource());
        ((Wrapped) self).melnevex$setWrap(tile);
        ((Wrapped) self.getBlockTicks()).melnevex$setWrap(tile);
        ((Wrapped) self.getFluidTicks()).melnevex$setWrap(tile);
    }

    /** A mount carrying a player is wrapped along with its rider. */
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void melnevex$bringRideBack(Entity entity, CallbackInfo callback) {
        // Nothing happens in a level with no tile.
        WrapTile tile = Wrapped.of(this);
        // The level check skips entities that changed level during their tick.
        if (tile != null && entity.level() == (Object) this && PlanetWrap.carriesPlayer(entity)) {
            PlanetWrap.wrapRide(tile, entity);
        }
    }

    /** A player added outside the tile is shifted back into it. */
    @Inject(method = "addPlayer", at = @At("HEAD"))
    private void melnevex$placePlayer(ServerPlayer player, CallbackInfo callback) {
        WrapTile tile = Wrapped.of(this);
        if (tile == null) {
            return;
        }
        // A zero shift on both axes means the player is already inside the tile and is left alone.
        double dx = tile.shiftX(player.getX());
        double dz = tile.shiftZ(player.getZ());
        if (dx == 0.0 && dz == 0.0) {
            return;
        }

        // With a connection the move goes through a teleport, keeping the player's height and
        // rotation.
        if (player.connection != null) {
            player.connection.teleport(player.getX() + dx, player.getY(), player.getZ() + dz,
                                       player.getYRot(), player.getXRot());
        } else {
            // No connection yet: move them directly.
            PlanetWrap.placeInside(tile, player);
        }
    }
}
