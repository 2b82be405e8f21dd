// Stand-in for Minecraft's net.minecraft.gametest.framework.FunctionGameTestInstance: only what this project calls.
package net.minecraft.gametest.framework;

public class FunctionGameTestInstance {
}
