// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only what this project calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
