/*
 * Brackets seven client packet handlers with SoundOrigin.enter and SoundOrigin.exit: sound, entity
 * sound, explosion, level event, entity add, entity event and item pickup. Each wrapper passes the
 * listener's current level to enter before running the original handler. It then hands enter's
 * boolean result back to exit in a finally block, so exit is reached on every path out of the
 * handler, whether it returns or throws.
 */
package com.melnevex.portals.mixin.sound;

import com.melnevex.portals.client.sound.SoundOrigin;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerSoundMixin {
    /**
     * The listener's current client level, read afresh on each call so a level change between
     * packets is picked up.
     */
    @Shadow
    private ClientLevel level;

    @WrapMethod(method = "handleSoundEvent")
    private void melnevex$soundWorld(ClientboundSoundPacket packet, Operation<Void> original) {
        // enter's result is kept and handed to exit unchanged, so each exit is matched with the
        // enter of its own call, including when one wrapped handler runs inside another.
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    @WrapMethod(method = "handleSoundEntityEvent")
    private void melnevex$entitySoundWorld(ClientboundSoundEntityPacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    @WrapMethod(method = "handleExplosion")
    private void melnevex$explosionSoundWorld(ClientboundExplodePacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    @WrapMethod(method = "handleLevelEvent")
    private void melnevex$levelEventSoundWorld(ClientboundLevelEventPacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    /**
     * Entity additions get the same bracket as the sound packets, with the level read at the
     * moment the handler runs.
     */
    @WrapMethod(method = "handleAddEntity")
    private void melnevex$addEntitySoundWorld(ClientboundAddEntityPacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    @WrapMethod(method = "handleEntityEvent")
    private void melnevex$entityEventSoundWorld(ClientboundEntityEventPacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }

    @WrapMethod(method = "handleTakeItemEntity")
    private void melnevex$pickupSoundWorld(ClientboundTakeItemEntityPacket packet, Operation<Void> original) {
        boolean entered = SoundOrigin.enter(this.level);

        try {
            original.call(packet);
        } finally {
            SoundOrigin.exit(entered);
        }
    }
}
