package com.melnevex.portals.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * One dial of the planet editor: a button showing {@code name: value}, stepping to the next value
 * of its list on each press and handing it to {@code set}. The value shown is always read back
 * from {@code current}, so a change made by another dial shows after {@link #refresh()}.
 */
final class PlanetChoice<T> extends Button.Plain {

    private final Component name;
    private final List<T> values;
    private final Supplier<T> current;
    private final Function<T, Component> label;
    private final Function<T, Component> help;
    private final Consumer<T> set;

    PlanetChoice(int x, int y, int width, int height, Component name, List<T> values, Supplier<T> current,
                 Function<T, Component> label, Function<T, Component> help, Consumer<T> set) {
        // The press handler cannot reach this object before the superclass constructor returns, so
        // it casts the pressed button back to a dial.
        super(x, y, width, height, Component.empty(), button -> ((PlanetChoice<?>) button).next(), DEFAULT_NARRATION);
        this.name = name;
        // The list is copied, so later changes to the caller's list do not change the dial's
        // steps. List.copyOf also rejects null entries.
        this.values = List.copyOf(values);
        this.current = current;
        this.label = label;
        this.help = help;
        this.set = set;
        refresh();
    }

    /** Shows the value the settings hold now. */
    void refresh() {
        T value = current.get();
        setMessage(Component.empty().append(name).append(": ").append(label.apply(value)));
        setTooltip(Tooltip.create(help.apply(value)));
    }

    /** Steps to the value after the current one, wrapping at the end; an unlisted value steps to the first. */
    private void next() {
        if (values.isEmpty()) {
            return;
        }
        // An unlisted value gives -1, and (-1 + 1) % size picks the first entry. With three
        // values, index 2 wraps to (2 + 1) % 3 = 0.
        int at = values.indexOf(current.get());
        set.accept(values.get((at + 1) % values.size()));
        // The label is read back after the set, so it shows what the settings hold rather than
        // what was offered.
        refresh();
    }
}
