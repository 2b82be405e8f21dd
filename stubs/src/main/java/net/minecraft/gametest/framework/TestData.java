// Stand-in for Minecraft's net.minecraft.gametest.framework.TestData: only what this project calls.
package net.minecraft.gametest.framework;

public class TestData<T> {
}
