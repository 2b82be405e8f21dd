/*
 * Adds two server-side listeners to the NeoForge event bus; neither runs until register is called.
 * Using a name tag on a device or an item-handling block stores the tag's custom name through
 * NetworkNames, reports the outcome to the player and ends the interaction. Breaking any block
 * drops the name stored for its position.
 */
package com.melnevex.tech.computer.bus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Name tags name network blocks; breaking a block forgets its name.
 */
public final class NetworkEvents {

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NetworkEvents::nameTag);
        NeoForge.EVENT_BUS.addListener(NetworkEvents::broken);
    }

    private static void nameTag(UseItemOnBlockEvent event) {
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) return;
        if (!event.getItemStack().is(Items.NAME_TAG)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        // Only devices and item-handling blocks can be named; anything else
        // passes through to the vanilla behaviour.
        boolean nameable =
                level.getCapability(DeviceCapabilities.DEVICE, pos, null) != null
                || level.getCapability(Capabilities.Item.BLOCK, pos, null) != null;
        if (!nameable) return;

        Component custom = event.getItemStack().get(DataComponents.CUSTOM_NAME);
        // A tag without a custom name passes null and clears the stored name. A blank name also
        // comes back null from set, so it clears the name too.
        String applied = NetworkNames.set(level, pos, custom == null ? null : custom.getString());

        Player player = event.getPlayer();
        if (player != null) {
            player.sendOverlayMessage(applied == null
                    ? Component.translatable("message.melnevex_tech.name.cleared")
                    : Component.translatable("message.melnevex_tech.name.set", applied));
        }
        // Cancelling with SUCCESS_SERVER ends the interaction here as a success, so later handling
        // of this click does not run.
        event.cancelWithResult(InteractionResult.SUCCESS_SERVER);
    }

    private static void broken(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // forget marks the saved data dirty only when a name was actually stored for this
            // position.
            NetworkNames.forget(level, event.getPos());
        }
    }

    private NetworkEvents() {}
}
