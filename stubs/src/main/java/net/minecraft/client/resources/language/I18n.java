// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only what this project calls.
package net.minecraft.client.resources.language;

public class I18n {
    /** The key itself with its arguments: the stand-in has no language files. */
    public static String get(String key, Object... args) { return args.length == 0 ? key : key + " " + java.util.Arrays.toString(args); }
}
