package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalTravel;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The respawn side of prepared-world travel: a respawn into the armed destination switches to the
// world prepared for it instead of building a new one.
@Mixin(ClientPacketListener.class)
public abstract class TravelRespawnMixin {
    /**
     * Only on the game thread, where the handler runs its body; the network thread only hands it over.
     */
    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void melnevex$beforeRespawn(ClientboundRespawnPacket packet, CallbackInfo callback) {
        // Minecraft reaches handleRespawn first on the network thread, then again on the game
        // thread. Without this check, beforeRespawn would run twice for one packet.
        if (Minecraft.getInstance().isSameThread()) {
            PortalTravel.beforeRespawn(packet.commonPlayerSpawnInfo().dimension());
        }
    }

    @WrapOperation(method = "handleRespawn", at = @At(value = "NEW",
            target = "net/minecraft/client/multiplayer/ClientLevel"))
    private ClientLevel melnevex$chooseLevel(ClientPacketListener connection, ClientLevel.ClientLevelData data,
                                             ResourceKey<Level> dimension, Holder<DimensionType> type,
                                             int chunkRadius, int simulationDistance, LevelExtractor extractor,
                                             boolean debug, long seed, int seaLevel,
                                             Operation<ClientLevel> original) {
        // The vanilla constructor is never called. Whatever chooseLevel returns becomes the level
        // this respawn uses.
        return PortalTravel.chooseLevel(connection, data, dimension, type, chunkRadius, simulationDistance,
                extractor, debug, seed, seaLevel);
    }

    /**
     * Once the client has switched to the new level, and while the old player is still the client's.
     */
    @WrapOperation(method = "handleRespawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;setLevel(Lnet/minecraft/client/multiplayer/ClientLevel;)V"))
    private void melnevex$installPreparedLevel(Minecraft minecraft, ClientLevel level, Operation<Void> original) {
        // Vanilla setLevel runs first, so the client is in the new level before
        // installPreparedLevel sees it.
        original.call(minecraft, level);
        PortalTravel.installPreparedLevel(minecraft, level);
    }

    /**
     * A reused world is loaded already, so the server hears at once that the player stands in it.
     */
    @Inject(method = "handleRespawn", at = @At("TAIL"))
    private void melnevex$complete(ClientboundRespawnPacket packet, CallbackInfo callback) {
        // Runs at the end of every respawn. PortalTravel decides whether the loaded packet is
        // sent.
        PortalTravel.complete(() -> Minecraft.getInstance().getConnection().send(new ServerboundPlayerLoadedPacket()));
    }
}
