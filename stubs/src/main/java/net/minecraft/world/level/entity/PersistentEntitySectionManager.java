// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: only what this project calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager {
}
