package com.melnevex.portals.mixin.sound;

import com.melnevex.portals.soundrelay.PortalSoundRelay;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * World sounds reach nearby players through {@code PlayerList.broadcast}; the same packet is
 * handed to the sound relay, which sends it on to players who see that spot through a doorway.
 */
@Mixin(PlayerList.class)
abstract class PlayerListSoundRelayMixin {
    /**
     * Needed to turn the packet's dimension key into its level.
     */
    @Shadow @Final private MinecraftServer server;

    /**
     * At the head and never cancelled: vanilla still sends to players in range, and the relay only
     * adds recipients.
     */
    @Inject(method = "broadcast", at = @At("HEAD"))
    private void melnevex$relaySound(@Nullable Player except, double x, double y, double z, double range,
                                     ResourceKey<Level> dimension, Packet<?> packet, CallbackInfo callback) {
        // The relay ignores every packet but the two sound packets, and levels nobody watches.
        PortalSoundRelay.relay(this.server.getLevel(dimension), except, x, y, z, range, packet);
    }
}
