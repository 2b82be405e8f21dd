// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only what this project calls.
package net.minecraft.client.input;

public class KeyEvent {
}
