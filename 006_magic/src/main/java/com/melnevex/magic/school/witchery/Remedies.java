package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Family;
import com.melnevex.magic.school.ElementConditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Witchery's medicine cabinet: which conditions its remedies cure.
 */
public final class Remedies {

    /** A remedy, the illness path it treats, and whether it only eases it. */
    private record Treats(String remedy, String illness, boolean eases) {}

    /**
     * Illnesses are given as paths only. The namespace comes from NAMESPACES.
     */
    private static final List<Treats> ILLNESSES = List.of(
            new Treats("settling_tea", "food_poisoning", false),
            new Treats("bitterbark_tonic", "influenza", false),
            new Treats("wound_salve", "wound_infection", true));

    /** Namespaces an illness is looked up under. */
    private static final List<String> NAMESPACES =
            List.of("melnevex_core", "melnevex_magic", "melnevex_adventure", "melnevex_environment");

    static void register(IEventBus modBus) {
        // The receipt ids double as item ids for these cures.
        Cures.register(Cure.item(id("hearth_draught"), id("hearth_draught"))
                .family(Family.AFFLICTION)
                .manual()
                .build());

        Cures.register(Cure.item(id("unhexing_draught"), id("unhexing_draught"))
                .family(Family.CURSE)
                .kind(WitcheryConditions.HEXED.getId())
                .manual()
                .build());

        Cures.register(Cure.item(id("wound_salve"), id("wound_salve"))
                .kind(ElementConditions.SCORCHED.getId())
                .kind(ElementConditions.SCALDED.getId())
                .manual()
                .build());

        // Illnesses are bound during common setup, once their kinds exist.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(Remedies::bindIllnesses));
    }

    /**
     * Bind every treatment whose illness is registered under one of the
     * known namespaces.
     */
    static void bindIllnesses() {
        for (Treats treats : ILLNESSES) {
            // A path found under several namespaces gets one cure per namespace. The ids stay
            // distinct because the namespace is part of each id.
            for (String namespace : NAMESPACES) {
                Identifier kind = Identifier.fromNamespaceAndPath(namespace, treats.illness());
                if (ConditionKinds.get(kind).isPresent()) {
                    treats(treats.remedy(), kind, treats.eases());
                }
            }
        }
    }

    /**
     * Register one treatment, as an item that answers for the ailment.
     */
    public static Cure treats(String remedy, Identifier kind, boolean eases) {
        Cure.Builder builder = Cure.item(
                id(remedy + "/" + kind.getNamespace() + "/" + kind.getPath()),
                id(remedy)).kind(kind).manual();
        if (eases) {
            builder.eases();
        }
        return Cures.register(builder.build());
    }

    /**
     * Every registered cure given by this remedy's item.
     */
    public static List<Cure> of(String remedy) {
        Identifier item = id(remedy);
        List<Cure> out = new ArrayList<>();
        for (Cure cure : Cures.all()) {
            // Cures with no item never count.
            if (cure.item().map(item::equals).orElse(false)) {
                out.add(cure);
            }
        }
        return out;
    }

    /**
     * The shipped illness treatments, as {@code remedy -> illness}.
     */
    public static Map<String, String> awaited() {
        // Insertion order is kept. A remedy listed twice keeps only its last illness.
        Map<String, String> out = new LinkedHashMap<>();
        for (Treats treats : ILLNESSES) {
            out.put(treats.remedy(), treats.illness());
        }
        return out;
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private Remedies() {}
}
