// Stand-in for Minecraft's net.minecraft.core.component.DataComponentGetter: only what this project calls.
package net.minecraft.core.component;

public class DataComponentGetter {
    /** The value of a component; the stand-in holds none. */
    public <T> T get(DataComponentType<? extends T> type) { return null; }
}
