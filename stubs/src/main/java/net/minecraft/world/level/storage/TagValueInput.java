// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: only what this project calls.
package net.minecraft.world.level.storage;

public class TagValueInput {
}
