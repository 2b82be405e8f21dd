// Stand-in for Minecraft's net.minecraft.gametest.framework.TestEnvironmentDefinition: only what this project calls.
package net.minecraft.gametest.framework;

public class TestEnvironmentDefinition<T> {
}
