// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: only what this project calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
