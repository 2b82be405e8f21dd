// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: only what this project calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** Where a key's code comes from. */
    public enum Type { KEYBOARD, SCANCODE, MOUSE }
    /** GLFW's key code of P. */
    public static final int KEY_P = 80;
    /** GLFW's key code of Q. */
    public static final int KEY_Q = 81;
}
