// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: only what this project calls.
package net.minecraft.world.entity;

public class SlotAccess {
}
