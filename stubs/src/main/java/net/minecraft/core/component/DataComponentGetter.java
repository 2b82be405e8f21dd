// Stand-in for Minecraft's net.minecraft.core.component.DataComponentGetter: only what this project calls.
package net.minecraft.core.component;

public class DataComponentGetter {
}
