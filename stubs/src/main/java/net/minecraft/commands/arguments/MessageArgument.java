// Stand-in for Minecraft's net.minecraft.commands.arguments.MessageArgument: only what this project calls.
package net.minecraft.commands.arguments;

public class MessageArgument {
}
