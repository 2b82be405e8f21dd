// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: only what this project calls.
package net.minecraft.world.level.storage;

public class TagValueOutput {
}
