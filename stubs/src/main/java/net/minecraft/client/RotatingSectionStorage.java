// Stand-in for Minecraft's net.minecraft.client.RotatingSectionStorage: only what this project calls.
package net.minecraft.client;

public class RotatingSectionStorage<T> {
}
