// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one laid-out line of text, kept as its plain string.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the line. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
