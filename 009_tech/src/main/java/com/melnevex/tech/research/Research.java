/*
 * Holds the fixed research catalogue as immutable records, read by the ledger and the lab through
 * all and byId. Each entry's work, together with the lab's POINTS, gives both its total points and
 * its minimum duration. Its requires list names the ids that must be done before it can start.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electronics.ElectronicsContent;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * The research list: each one's text, the sample item a lab needs, what must be finished first and
 * the blueprints it unlocks. {@code work} is its length in ticks at the unboosted four points per tick.
 */
public record Research(String id, String title, String about, int work, Supplier<? extends Item> sample,
                       List<String> requires, List<String> blueprints) {

    /** The fewest ticks a research can take, however strong the booster. */
    public int minTicks() {
        // Integer division of work by POINTS: digital_logic's 1200 gives 300 ticks, a quarter of
        // its unboosted 1200-tick run.
        return work / ResearchLabBlockEntity.POINTS;
    }

    /**
     * Total points needed to finish. The long cast comes before the multiply so that a large work
     * value cannot overflow int; for digital_logic, 1200 times 4 gives 4800.
     */
    public long points() {
        return (long) work * ResearchLabBlockEntity.POINTS;
    }

    public static List<Research> all() {
        return ALL;
    }

    /**
     * Linear scan on the exact id. Returns null for an unknown id, including the empty string the
     * ledger keeps when no research is active.
     */
    public static @Nullable Research byId(String id) {
        for (var r : ALL) if (r.id.equals(id)) return r;
        return null;
    }

    /**
     * The lab's list operation reports entries in this order. Samples are suppliers, so the items
     * are resolved when used, not when this list is built.
     */
    private static final List<Research> ALL = List.of(
            new Research("digital_logic", "Digital logic",
                    "What a chip can decide: NOT, AND, OR, XOR and a blinker, ready to burn onto "
                            + "microcontrollers.", 1200, ElectronicsContent.LOGIC_BOARD,
                    List.of(), List.of()),
            new Research("microcontroller_1k", "Bigger chips",
                    "The 1 KB microcontroller blueprint, and programs that count, delay and remember.",
                    3600, ElectronicsContent.MICROCONTROLLER_256B, List.of("digital_logic"),
                    List.of("microcontroller_1k")),
            new Research("microcontroller_4k", "Controllers",
                    "The 4 KB microcontroller blueprint, and chips that watch and run the machines "
                            + "around them.", 12000, ElectronicsContent.MICROCONTROLLER_1K,
                    List.of("microcontroller_1k"), List.of("microcontroller_4k")),
            new Research("automation", "Automation",
                    "Terminal programs that sort what arrives into storage and report what it holds.",
                    2400, ElectronicsContent.POWER_BOARD, List.of("digital_logic"), List.of()),
            new Research("networking", "Networking",
                    "Services for the internet: a name server, a lookup tool and a small chat room.",
                    2400, PartsContent.NETWORK_CARD, List.of("digital_logic"), List.of()));
}
