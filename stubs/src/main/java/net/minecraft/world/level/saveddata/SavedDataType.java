// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: only what this project calls.
package net.minecraft.world.level.saveddata;

public class SavedDataType<T> {
}
