// Stand-in for Minecraft's net.minecraft.network.chat.Style: only what this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A component's look, kept as plain values; immutable, each with* returns a changed copy. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, null, null);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final HoverEvent hoverEvent;
    private final ClickEvent clickEvent;

    private Style(Integer color, boolean bold, boolean italic, HoverEvent hoverEvent, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, hoverEvent, clickEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return formatting == null || formatting.getColor() == null ? this : withColor(formatting.getColor());
    }

    public Style withBold(Boolean bold) {
        // A null argument becomes false here, where the game keeps null so a parent's style shows
        // through.
        return new Style(color, bold != null && bold, italic, hoverEvent, clickEvent);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic != null && italic, hoverEvent, clickEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, bold, italic, event, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, hoverEvent, event);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> formatting.isColor() ? withColor(formatting) : this;
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return style;
    }
}
