package com.melnevex.adventure.client;

import com.melnevex.adventure.net.AdventureNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The adventure key: the race ability, sent to the server as {@link AdventureNetwork.UseAbility}. */
public final class AdventureKeys {

    /** The key mapping category of the mod's keys. */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("melnevex_adventure", "adventure"));

    /** GLFW's key code of R. */
    private static final int KEY_R = 82;

    /** Uses the race ability; R by default. */
    public static final KeyMapping ABILITY = new KeyMapping("key.melnevex_adventure.ability", KEY_R, CATEGORY);

    /**
     * Both the category and the key are registered on this one event.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(ABILITY);
    }

    /** Each press of the ability key, while in the world with no screen open, asks the server to use it. */
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every queued press is drained each tick. Presses made while a screen is open are used up
        // and dropped, so they do not fire once the screen closes.
        while (ABILITY.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                ClientPacketDistributor.sendToServer(new AdventureNetwork.UseAbility());
            }
        }
    }

    private AdventureKeys() {
    }
}
