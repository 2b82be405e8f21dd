// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what this project calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
