// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only what this project calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
