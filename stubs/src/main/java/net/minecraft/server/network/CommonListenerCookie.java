// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: only what this project calls.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
