// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: only what this project calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");
}
