// Stand-in for Minecraft's net.minecraft.util.thread.ConsecutiveExecutor: only what this project calls.
package net.minecraft.util.thread;

public class ConsecutiveExecutor {
}
