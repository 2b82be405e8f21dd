// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: only what this project calls.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The sounds one event may play, and its subtitle. */
public class WeighedSoundEvents {
    private final Identifier location;
    private final String subtitleKey;

    public WeighedSoundEvents(Identifier location, String subtitleKey) {
        this.location = location;
        this.subtitleKey = subtitleKey;
    }

    public Component getSubtitle() {
        return subtitleKey == null ? null : Component.translatable(subtitleKey);
    }
}
