// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: only what this project calls.
package net.minecraft.network.chat;

/** What a component says before its style and siblings. */
public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
