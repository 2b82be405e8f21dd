// Stand-in for Minecraft's net.minecraft.network.Connection: only what this project calls.
package net.minecraft.network;

public class Connection {
}
