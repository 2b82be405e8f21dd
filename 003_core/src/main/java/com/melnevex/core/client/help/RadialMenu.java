package com.melnevex.core.client.help;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The suite's radial menu: each mod adds the screens it offers (character, skills, grimoire ...)
 * as entries, placed around the ring by their order.
 */
public final class RadialMenu {

    /** Draws an entry's icon centred on {@code (cx, cy)} in {@code tint}. */
    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphicsExtractor graphics, float cx, float cy, int tint);
    }

    /** A small count or mark shown on an entry, such as things waiting there. */
    public record Badge(String text, int color) {
    }

    /**
     * One entry of the ring.
     *
     * @param id    unique, {@code modid:name}; registering the same id again replaces it
     * @param order its place around the ring, lowest first
     * @param open  opens the entry's screen, given the screen the menu was opened from
     * @param badge the entry's badge now, or {@code null} for none
     */
    public record Entry(String id, Component name, Component description, int color, int order, Icon icon,
                        Consumer<@Nullable Screen> open, Supplier<@Nullable Badge> badge) {
        public Entry(String id, Component name, Component description, int color, int order, Icon icon,
                     Consumer<@Nullable Screen> open) {
            // No badge: the supplier always answers null.
            this(id, name, description, color, order, icon, open, () -> null);
        }
    }

    /**
     * A concurrent map, so mods may register while the ring reads entries(); iteration never
     * throws on a concurrent change.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private RadialMenu() {
    }

    /** Adds an entry, or replaces the one with its id. */
    public static void register(Entry entry) {
        ENTRIES.put(entry.id(), entry);
    }

    /** Every entry, in ring order. */
    public static List<Entry> entries() {
        // Sorted on each call. Equal orders fall back to id, so the ring keeps the same layout
        // every time despite the map's unordered values. The returned list is unmodifiable.
        return ENTRIES.values().stream()
                .sorted(Comparator.comparingInt(Entry::order).thenComparing(Entry::id))
                .toList();
    }
}
