// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: only what this project calls.
package net.minecraft.network.chat.contents;

public class PlainTextContents {
}
