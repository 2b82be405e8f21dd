// Stand-in for Minecraft's net.minecraft.client.Options: only what this project calls.
package net.minecraft.client;

public class Options {
}
