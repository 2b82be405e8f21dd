// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: only what this project calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
