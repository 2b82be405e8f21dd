package com.melnevex.core.client.condition;

import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;

/**
 * Another mod's badges for the condition HUD, such as cooldowns or overlays only the client knows.
 * Register with {@link ConditionViews#register}.
 */
@FunctionalInterface
public interface ClientConditionProvider {
    /** Adds this provider's views for {@code player} at game time {@code now}. */
    void collect(LocalPlayer player, long now, Consumer<ConditionView> out);
}
