// Stand-in for Minecraft's net.minecraft.locale.Language: only what this project calls.
package net.minecraft.locale;

public class Language {
}
