/*
 * Draws the condition HUD as a GUI layer above the vanilla camera overlays. Each frame it takes a
 * snapshot of the current views and writes the visible ones as a column of text in the top-left
 * corner, one line each, with the name followed by a clock of the time left.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.condition.ConditionTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The condition HUD: each shown condition of {@link ConditionViews#current()}, in its order, with its time left. */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class ConditionHud {
    private ConditionHud() {}

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.CAMERA_OVERLAYS,
                Identifier.fromNamespaceAndPath("melnevex_core", "conditions"),
                (g, delta) -> draw(g));
    }

    private static void draw(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden.
        if (mc.gui.hud.isHidden()) {
            return;
        }
        ConditionViews.Snapshot snapshot = ConditionViews.current();
        // The first line starts 2 pixels from the top; hidden views take no row.
        int y = 2;
        for (ConditionView view : snapshot.active()) {
            if (!view.visible()) {
                continue;
            }
            g.text(mc.font, view.name(), 2, y, 0xFFFFFFFF, true);
            // A condition that never ends shows its name alone.
            if (view.endsAt() >= 0) {
                // Time left is the end tick minus the snapshot's now, e.g. ending at 1200 with now
                // at 1000 gives 200 ticks, turned into a clock at the snapshot's tick rate. It
                // sits 4 pixels after the name, which starts 2 pixels in.
                g.text(mc.font, ConditionTime.clock(view.endsAt() - snapshot.now(), snapshot.tickRate()),
                        6 + mc.font.width(view.name()), y, 0xFFFFFFFF, true);
            }
            y += mc.font.lineHeight;
        }
    }
}
