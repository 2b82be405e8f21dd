// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only what this project calls.
package net.minecraft.client.resources.language;

public class I18n {
}
