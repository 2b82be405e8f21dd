package com.melnevex.tech.electronics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A circuit design that can be etched. Each blueprint turns some parts into a
 * single board. The core boards and the low-tier microcontroller are built in;
 * the larger microcontrollers are researched (see {@link BlueprintKnowledge}).
 *
 * @param id       the key the blueprint is looked up by
 * @param output   the board item this blueprint produces
 * @param parts    the part -> count recipe
 * @param research the research id that unlocks the design, or {@code null} when built in
 */
public record Blueprint(
        String id,
        Supplier<? extends Item> output,
        Map<Supplier<? extends Item>, Integer> parts,
        @Nullable String research
) {
    /**
     * Time one etch takes, in ticks.
     */
    public static final int ETCH_TICKS = 100;

    /** The fresh board stack this blueprint etches. */
    public ItemStack result() {
        return new ItemStack(output.get());
    }

    /** Whether the design ships with the mod rather than being unlocked. */
    public boolean builtIn() {
        return research == null;
    }

    public static List<Blueprint> all() {
        return ALL;
    }

    /**
     * Linear scan; returns null for an unknown id.
     */
    public static @Nullable Blueprint byId(String id) {
        for (Blueprint b : ALL) if (b.id.equals(id)) return b;
        return null;
    }

    private static Map<Supplier<? extends Item>, Integer> parts(int transistors, int resistors, int capacitors) {
        Map<Supplier<? extends Item>, Integer> out = new LinkedHashMap<>();
        // Zero counts are left out so the recipe lists only parts it uses.
        if (transistors > 0) out.put(ElectronicsContent.TRANSISTOR, transistors);
        if (resistors > 0) out.put(ElectronicsContent.RESISTOR, resistors);
        if (capacitors > 0) out.put(ElectronicsContent.CAPACITOR, capacitors);
        return out;
    }

    /**
     * Order matters: the knowledge mask assigns bits by position in this list.
     */
    private static final List<Blueprint> ALL = List.of(
            new Blueprint("logic_board", ElectronicsContent.LOGIC_BOARD, parts(2, 2, 0), null),
            new Blueprint("power_board", ElectronicsContent.POWER_BOARD, parts(1, 1, 3), null),

            new Blueprint("microcontroller_256b", ElectronicsContent.MICROCONTROLLER_256B, parts(4, 1, 1), null),
            new Blueprint("microcontroller_1k", ElectronicsContent.MICROCONTROLLER_1K,
                    parts(8, 2, 2), "microcontroller_1k"),
            new Blueprint("microcontroller_4k", ElectronicsContent.MICROCONTROLLER_4K,
                    parts(16, 4, 4), "microcontroller_4k")
    );
}
