// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: only what this project calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");
    public static final Component NEW_LINE = Component.literal("\n");
}
