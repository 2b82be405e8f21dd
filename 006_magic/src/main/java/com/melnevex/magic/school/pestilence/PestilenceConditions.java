package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.illness.Route;
import com.melnevex.magic.glyph.School;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Pestilence school's conditions: the two symbionts a culture grows (boons that keep an
 * illness from taking hold), and the three strains above the core illnesses on the ladder.
 */
public final class PestilenceConditions {

    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /**
     * These ids must match the names used in KINDS.register below.
     */
    public static final Identifier IRONFLORA = id("ironflora");
    public static final Identifier ROOTFRIEND = id("rootfriend");
    public static final Identifier WEAKNESS = id("weakness");
    public static final Identifier MARROW_BLIGHT = id("marrow_blight");
    public static final Identifier ORGAN_FAILURE = id("organ_failure");

    /** Ironflora: grown from common food; keeps food poisoning down. */
    public static final DeferredHolder<ConditionKind, ConditionKind> IRONFLORA_KIND = KINDS.register("ironflora", () ->
            symbiont("golden_carrot"));

    /** Rootfriend: grown from mushrooms; keeps spore lung out. */
    public static final DeferredHolder<ConditionKind, ConditionKind> ROOTFRIEND_KIND = KINDS.register("rootfriend", () ->
            symbiont("brown_mushroom"));

    public static final DeferredHolder<ConditionKind, ConditionKind> WEAKNESS_KIND = KINDS.register("weakness", () ->
            strain("fermented_spider_eye"));
    public static final DeferredHolder<ConditionKind, ConditionKind> MARROW_BLIGHT_KIND = KINDS.register("marrow_blight", () ->
            strain("bone"));
    public static final DeferredHolder<ConditionKind, ConditionKind> ORGAN_FAILURE_KIND = KINDS.register("organ_failure", () ->
            strain("rotten_flesh"));

    /** The illness each symbiont keeps out. */
    public static final List<Identifier[]> GUARDS = List.of(
            new Identifier[] {IRONFLORA, CoreIllnesses.FOOD_POISONING},
            new Identifier[] {ROOTFRIEND, CoreIllnesses.SPORE_LUNG});

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private static ConditionKind symbiont(String icon) {
        // A symbiont that is applied again refreshes instead of stacking.
        return ConditionKind.builder(Polarity.BOON, Family.SYMBIONT)
                .school(School.PESTILENCE.key()).accent(School.PESTILENCE.accent())
                .item(Identifier.withDefaultNamespace(icon))
                .stacking(ConditionKind.Stacking.REFRESH)
                .cure(Component.translatable("condition.melnevex_magic.symbiont.cure"))
                .build();
    }

    private static ConditionKind strain(String icon) {
        return Illnesses.kind()
                .school(School.PESTILENCE.key()).accent(School.PESTILENCE.accent())
                .item(Identifier.withDefaultNamespace(icon))
                .stages(3)
                .build();
    }

    /**
     * The three high strains. They are only ever cast or grown, never caught by chance, so
     * their one route is magic and they do not spread.
     */
    static void illnesses() {
        // Depths 6 to 8 set the three strains above the core illnesses. An incubation of 0, 0
        // means they take hold at once.
        Illnesses.register(Illness.of(WEAKNESS).depth(6).route(Route.MAGIC)
                .incubation(0, 0).runs(6000, 3).immunity(24000).build());
        Illnesses.register(Illness.of(MARROW_BLIGHT).depth(7).route(Route.MAGIC)
                .incubation(0, 0).runs(6000, 3).immunity(24000).build());
        Illnesses.register(Illness.of(ORGAN_FAILURE).depth(8).route(Route.MAGIC)
                .incubation(0, 0).runs(6000, 3).immunity(24000).build());
        // Each symbiont joins the blockers of the illness it keeps out (re-registering replaces).
        for (Identifier[] guard : GUARDS) {
            // An illness that is not registered is skipped without error.
            Illnesses.get(guard[1]).ifPresent(bad -> {
                // This check keeps the join from adding the same symbiont twice if setup runs
                // again.
                if (bad.blockers().contains(guard[0])) return;
                List<Identifier> blockers = new ArrayList<>(bad.blockers());
                blockers.add(guard[0]);
                // The illness is rebuilt by copying every field and changing only the blockers; a
                // field added to Illness must be added here too.
                Illnesses.register(new Illness(bad.kind(), bad.depth(), bad.routes(), bad.incubationMin(),
                        bad.incubationMax(), bad.runTicks(), bad.stages(), bad.stageTicks(), bad.immunityTicks(),
                        bad.reach(), bad.chance(), blockers, bad.immuneTag(), bad.mobsOnly()));
            });
        }
    }

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        // Core registers its illnesses first; the guards are joined once they are there.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(PestilenceConditions::illnesses));
    }

    private PestilenceConditions() {}
}
