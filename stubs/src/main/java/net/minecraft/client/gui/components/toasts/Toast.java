// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: only what this project calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    /** Whether a toast wants to be shown or to slide away. */
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager toastManager, long fullyVisibleForMs);

    void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, net.minecraft.client.gui.Font font, long fullyVisibleForMs);

    default net.minecraft.network.chat.Component title() { return net.minecraft.network.chat.Component.empty(); }

    default net.minecraft.sounds.SoundEvent getSoundEvent() { return null; }

    default int width() { return 160; }

    default int height() { return 32; }
}
