// Stand-in for Minecraft's net.minecraft.util.TriState: only what this project calls.
package net.minecraft.util;

/** Allow, deny, or leave it to the default. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;
}
