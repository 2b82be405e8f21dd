// Stand-in for Minecraft's client GUI manager (Minecraft.gui): the open screen, the HUD and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    /** The HUD's layers, bottom first: the game's own (which the stand-in draws nothing for), then as RegisterGuiLayersEvent placed the mods'. */
    private final java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers = new java.util.LinkedHashMap<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (net.minecraft.resources.Identifier id : java.util.List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
                VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.SLEEP_OVERLAY, VanillaGuiLayers.CHAT)) {
            layers.put(id, (graphics, delta) -> { });
        }
    }

    public java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers() {
        return layers;
    }

    /** Draws the HUD: the rows beside the hotbar start again at its top, then each layer in order, bottom first; then the toasts over it. */
    public void extractRenderState(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta) {
        hud.leftHeight = 39;
        hud.rightHeight = 39;
        for (net.neoforged.neoforge.client.gui.GuiLayer layer : java.util.List.copyOf(layers.values())) {
            layer.render(graphics, delta);
        }
        toastManager.extractRenderState(graphics);
    }

    /** The open screen: the game's own (Minecraft.screen). */
    public Screen screen() {
        return minecraft.screen;
    }

    /** Closes the open screen and opens {@code next} (null for none), sized to the window. */
    public void setScreen(Screen next) {
        if (minecraft.screen != null) {
            minecraft.screen.removed();
        }
        minecraft.screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
