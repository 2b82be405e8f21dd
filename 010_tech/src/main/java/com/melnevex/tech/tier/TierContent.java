/*
 * Declares the tech module's tier items, the first-stamps data component and the
 * announce-tier-firsts game rule, and wires them into the mod event bus. Class loading runs the
 * static block, which registers a hull, a circuit and a kit for each qualifying tier into ITEMS
 * and records their holders in three tier-keyed maps. The constructor then attaches the three
 * deferred registers to the bus, adds the creative-tab listener and lets TierFirsts and the two
 * game-test classes install their own listeners. The kit, hull and circuit lookups and the
 * creative-tab listener all read those maps.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the tier items, the first-stamp component and the announce rule.
 */
@Mod("melnevex_tech")
public final class TierContent {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    public static final DeferredRegister<GameRule<?>> GAME_RULES =
            DeferredRegister.create(Registries.GAME_RULE, "melnevex_tech");

    /** The firsts stamped on an item; see {@link FirstStamps}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FirstStamps>> FIRST_STAMPS =
            COMPONENTS.registerComponentType("first_stamps",
                    b -> b.persistent(FirstStamps.CODEC).networkSynchronized(FirstStamps.STREAM_CODEC));

    /** Whether tier firsts are announced. */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> ANNOUNCE_TIER_FIRSTS =
            GAME_RULES.register("announce_tier_firsts", () -> TierFirsts.ANNOUNCE);

    /** The highest tier that is available; tiers above it get no items. */
    public static final Tier HIGHEST_AVAILABLE = Tier.T4;

    /**
     * All three maps are filled in the same loop step, so they always hold the same tier keys;
     * creative relies on this. EnumMap iterates in tier order.
     */
    private static final Map<Tier, DeferredItem<TierKitItem>> KITS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> HULLS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> CIRCUITS = new EnumMap<>(Tier.class);

    static {
        // Hull, circuit and kit for every available tier except T1.
        for (Tier tier : Tier.values()) {
            // With HIGHEST_AVAILABLE at T4, this loop registers items for T2, T3 and T4 only.
            if (tier == Tier.T1 || !available(tier)) continue;
            HULLS.put(tier, ITEMS.registerItem("tier_hull_" + tier.number(),
                    p -> new TierPartItem(tier, TierPartItem.Kind.HULL, p)));
            CIRCUITS.put(tier, ITEMS.registerItem("tier_circuit_" + tier.number(),
                    p -> new TierPartItem(tier, TierPartItem.Kind.CIRCUIT, p)));
            KITS.put(tier, ITEMS.registerItem("tier_kit_" + tier.number(),
                    p -> new TierKitItem(tier, p)));
        }
    }

    /**
     * The static block has already queued every item in ITEMS by the time this runs, so
     * ITEMS.register(bus) attaches the complete set.
     */
    public TierContent(IEventBus bus) {
        ITEMS.register(bus);
        COMPONENTS.register(bus);
        GAME_RULES.register(bus);
        bus.addListener(TierContent::creative);
        TierFirsts.install(bus);
        TierGameTests.install(bus);
        TierFirstsGameTests.install(bus);
    }

    /** Whether this tier is not above {@link #HIGHEST_AVAILABLE}. */
    public static boolean available(Tier tier) {
        // A tier is never above itself, so HIGHEST_AVAILABLE itself counts as available.
        return !tier.isAbove(HIGHEST_AVAILABLE);
    }

    /**
     * Empty for T1 and for any tier above HIGHEST_AVAILABLE, since those never get an entry; hull
     * and circuit below behave the same way.
     */
    public static Optional<DeferredItem<TierKitItem>> kit(Tier tier) {
        return Optional.ofNullable(KITS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> hull(Tier tier) {
        return Optional.ofNullable(HULLS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> circuit(Tier tier) {
        return Optional.ofNullable(CIRCUITS.get(tier));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Items are added only to the MELNEVEX tab; every other tab is skipped.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Each tier adds its hull, then its circuit, then its kit, in ascending tier order.
        // HULLS.get and CIRCUITS.get cannot return null here because the maps share keys.
        for (Tier tier : KITS.keySet()) {
            event.accept(HULLS.get(tier).get());
            event.accept(CIRCUITS.get(tier).get());
            event.accept(KITS.get(tier).get());
        }
    }
}
