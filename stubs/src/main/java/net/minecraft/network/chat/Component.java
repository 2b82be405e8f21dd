// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message {
    /** The name of a key binding, as the client shows it; the stand-in shows the binding's id. */
    static MutableComponent keybind(String name) {
        return literal(name);
    }
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: these contents, then every sibling's text. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The text as one laid-out line. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents(), getStyle());
        getSiblings().forEach(s -> copy.append(s.copy()));
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text), Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]), Style.EMPTY);
    }
}
