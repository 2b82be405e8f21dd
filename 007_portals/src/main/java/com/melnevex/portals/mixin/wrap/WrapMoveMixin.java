/*
 * Once the server has processed a player or vehicle movement packet, looks up the tile of the
 * player's current level. If there is one, PlanetWrap.wrapPlayer acts on the player with it.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After a player or vehicle move packet is handled, wraps the player if their level has a tile. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class WrapMoveMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * RETURN matches every return of both handlers, so the check sees the player as each handler
     * left it, early returns included.
     */
    @Inject(method = {"handleMovePlayer", "handleMoveVehicle"}, at = @At("RETURN"))
    private void melnevex$wrapAfterMove(final CallbackInfo callbackInfo) {
        final WrapTile tile = Wrapped.of(this.player.level());
        if (tile != null) {
            PlanetWrap.wrapPlayer(tile, this.player);
        }
    }
}
