// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what this project calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated text with its arguments filled in; the key and its arguments when no language file has it. */
    @Override
    public String text() {
        String pattern = Language.getInstance().getOrDefault(key, fallback);
        Object[] plain = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        if (pattern == null) {
            // A missing key with no fallback gives the key and its arguments' text, e.g. "a.b
            // [Alex, hi]", where the game shows the key alone.
            return args.length == 0 ? key : key + " " + Arrays.toString(plain);
        }
        if (args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, plain);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }
}
