// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: only what this project calls.
package net.minecraft.client.input;

public class InputWithModifiers {
}
