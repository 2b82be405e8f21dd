// Stand-in for Minecraft's net.minecraft.world.entity.Bucketable: only what this project calls.
package net.minecraft.world.entity;

public interface Bucketable {
}
