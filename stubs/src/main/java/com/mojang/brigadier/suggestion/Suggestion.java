// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** One completion: the text replacing a span of the input, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    /**
     * This stub has no equals or hashCode, so two equal suggestions count as different objects. In
     * Brigadier they are equal.
     */
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public String toString() {
        return "Suggestion{" + range + ", '" + text + "'}";
    }
}
