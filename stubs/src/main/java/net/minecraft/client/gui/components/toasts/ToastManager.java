// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: only what this project calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public void clear() {
        toasts.clear();
    }
}
