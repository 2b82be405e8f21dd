// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: only what this project calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
