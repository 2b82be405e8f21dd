// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: only what this project calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    /**
     * Fixed at 1.0 here; Minecraft reads it from the notification display time option.
     */
    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
    }

    /** When each held toast was first drawn. */
    private final java.util.Map<Toast, Long> shownAt = new java.util.HashMap<>();

    /**
     * Draws the held toasts down the right edge, oldest at the top, as many as fit the screen (the rest wait):
     * each told how long it has been shown, and dropped once it wants to hide.
     */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
        long now = net.minecraft.util.Util.getMillis();
        int y = 0;
        for (Toast toast : List.copyOf(toasts)) {
            if (y + toast.height() > graphics.guiHeight()) break;
            long shown = now - shownAt.computeIfAbsent(toast, t -> now);
            toast.update(this, shown);
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                toasts.remove(toast);
                shownAt.remove(toast);
                continue;
            }
            graphics.pose().pushMatrix();
            graphics.pose().translate(graphics.guiWidth() - toast.width(), y);
            toast.extractRenderState(graphics, net.minecraft.client.Minecraft.getInstance().font, shown);
            graphics.pose().popMatrix();
            y += toast.height();
        }
    }
}
