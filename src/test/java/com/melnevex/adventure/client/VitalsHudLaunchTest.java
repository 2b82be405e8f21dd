package com.melnevex.adventure.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.junit.jupiter.api.Test;

/** The vitals HUD, in the health layer's place, draws the server player's health once a hit reaches the client, at the same height every frame. */
class VitalsHudLaunchTest {

    @Test
    void theHealthBarShowsTheServerPlayersHealthAfterAHit() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        float before = player.getHealth();
        try {
            player.hurtServer(player.level(), player.level().damageSources().generic(), 5.0F);
            // One tick lets the lowered health reach the client before the health layer draws.
            launcher.tick(1);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
            Minecraft.getInstance().gui.layers().get(VanillaGuiLayers.PLAYER_HEALTH).render(g, Minecraft.getInstance().getDeltaTracker());
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            // Health is rounded up and the maximum to nearest, so 14.2 of 20 is shown as "15 /
            // 20".
            String shown = (int) Math.ceil(player.getHealth()) + " / " + Math.round(player.getMaxHealth());
            // Health must also have dropped, or a hit that never landed would pass by drawing the
            // unchanged value.
            assertTrue(player.getHealth() < before && drawn.contains(shown), shown + " not in " + drawn);

            // Two frames of the whole HUD in a row draw the health row at the same height.
            List<Integer> heights = new java.util.ArrayList<>();
            for (int frame = 0; frame < 2; frame++) {
                GuiGraphicsExtractor f = new GuiGraphicsExtractor(320, 240);
                Minecraft.getInstance().gui.extractRenderState(f, Minecraft.getInstance().getDeltaTracker());
                // A frame that draws no health row fails here instead of adding nothing to
                // compare.
                heights.add(f.texts().stream().filter(t -> t.text().equals(shown)).findFirst().orElseThrow().y());
            }
            assertEquals(heights.get(0), heights.get(1), "the health row climbed from one frame to the next");
        } finally {
            // Put the health back so later tests on the same player start where this one did.
            player.setHealth(before);
        }
    }
}
