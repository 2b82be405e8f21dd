// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop: only what this project calls.
package net.minecraft.util.thread;

public class BlockableEventLoop<T> {
}
