/*
 * Defines Mind's condition kinds as entries in one deferred register, each built lazily by a
 * supplier that sets polarity, family, accent, icon item, school tag, resistance, stacking rule,
 * optional ticker and end hook, and cure text. Behaviour lives elsewhere: Fear, Charms and Command
 * supply the tickers for dread, beguiled, resentful and commanded, while Afflictions supplies the
 * tick, end and cure tails for the four afflictions. Queries such as has and afflicted look
 * conditions up by holder id through Conditions.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mind's condition kinds: the fears and bonds its spells lay, and the four afflictions.
 */
public final class MindConditions {

    /**
     * Every static holder below registers into this one register during class initialisation, all
     * under the "melnevex_magic" namespace.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");
    /**
     * Tags every kind here with the Mind school, using School.MIND.id() as the path under the mod
     * namespace.
     */
    public static final Identifier SCHOOL = Identifier.fromNamespaceAndPath("melnevex_magic", School.MIND.id());
    // Accent colours (ARGB).
    public static final int EMBOLDENED_ACCENT = -19574;
    /**
     * Shared by dread, daunt, unnerved and resentful, so those four show the same accent.
     */
    public static final int DREAD_ACCENT = -7447942;
    /**
     * Used only by the kinds built through affliction, so all four afflictions share one accent.
     */
    public static final int AFFLICTION_ACCENT = -4616285;

    // emboldened: +1 armour; also softens the nerve's darkness (see Mind).
    public static final DeferredHolder<ConditionKind, ConditionKind> EMBOLDENED = KINDS.register("emboldened",
            () -> ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(EMBOLDENED_ACCENT).item(mc("goat_horn")).school(SCHOOL)
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.ARMOR, "", AttributeModifier.Operation.ADD_VALUE, (s, sev) -> 1.0)
                    .cure(cure("emboldened")).build());

    // === Dread / daunt ===

    // dread: the holder won't target its frightener and flees it (Fear).
    public static final DeferredHolder<ConditionKind, ConditionKind> DREAD = KINDS.register("dread",
            () -> ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(DREAD_ACCENT).item(mc("skeleton_skull")).school(SCHOOL)
                    .resist(ResistRule.of(ResistKind.MIND, 60.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(5, Fear::flee)
                    .cure(cure("dread")).build());

    // daunt: the holder can't harm the one who daunted it (Fear).
    public static final DeferredHolder<ConditionKind, ConditionKind> DAUNT = KINDS.register("daunt",
            () -> ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(DREAD_ACCENT).item(mc("skeleton_skull")).school(SCHOOL)
                    .resist(ResistRule.of(ResistKind.MIND, 50.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("daunt")).build());

    // unnerved: -25% attack damage; cannot be resisted.
    public static final DeferredHolder<ConditionKind, ConditionKind> UNNERVED = KINDS.register("unnerved",
            () -> ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(DREAD_ACCENT).item(mc("rotten_flesh")).school(SCHOOL)
                    .resist(ResistRule.unblockable(ResistKind.MIND))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.ATTACK_DAMAGE, "", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sev) -> -0.25)
                    .cure(cure("unnerved")).build());

    // === the bond conditions ===

    public static final DeferredHolder<ConditionKind, ConditionKind> BEGUILED = KINDS.register("beguiled",
            () -> ConditionKind.builder(Polarity.BANE, Family.BOND)
                    .accent(School.MIND.accent()).item(id("heartstring")).school(SCHOOL)
                    .resist(ResistRule.of(ResistKind.MIND, 40))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .ticker(10, Charms::tick)
                    .onEnd(Charms::ended)
                    .cure(cure("beguiled")).build());

    /**
     * Neutral and without a resist rule, so nothing here lets a target resist it; REFRESH
     * stacking, with Charms::resentful run every 20 ticks.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> RESENTFUL = KINDS.register("resentful",
            () -> ConditionKind.builder(Polarity.NEUTRAL, Family.BOND)
                    .accent(DREAD_ACCENT).item(mc("redstone")).school(SCHOOL)
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(20, Charms::resentful)
                    .cure(cure("resentful")).build());

    /**
     * Also has no resist rule; its ticker runs Command::tick every 5 ticks.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> COMMANDED = KINDS.register("commanded",
            () -> ConditionKind.builder(Polarity.NEUTRAL, Family.BOND)
                    .accent(School.MIND.accent()).item(mc("lead")).school(SCHOOL)
                    .stacking(ConditionKind.Stacking.REPLACE) // latest command replaces the last
                    .ticker(5, Command::tick)
                    .cure(cure("commanded")).build());

    // === Afflictions ===

    public static final DeferredHolder<ConditionKind, ConditionKind> HALLUCINATIONS = affliction(
            MindRules.Affliction.HALLUCINATIONS, "ender_eye");
    /**
     * Each affliction is registered under its own MindRules id rather than a literal name; the
     * string argument is only the icon item, read in the default namespace.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> PARANOIA = affliction(
            MindRules.Affliction.PARANOIA, "leather_boots");
    public static final DeferredHolder<ConditionKind, ConditionKind> PANIC = affliction(
            MindRules.Affliction.PANIC, "red_dye");
    public static final DeferredHolder<ConditionKind, ConditionKind> INSOMNIA = affliction(
            MindRules.Affliction.INSOMNIA, "red_bed");

    /** The afflictions in {@link MindRules.Affliction} order, so {@link #of} can index them by ordinal. */
    public static final List<DeferredHolder<ConditionKind, ConditionKind>> AFFLICTIONS =
            List.of(HALLUCINATIONS, PARANOIA, PANIC, INSOMNIA);

    /** The condition kind for affliction {@code a}. */
    public static DeferredHolder<ConditionKind, ConditionKind> of(MindRules.Affliction a) {
        // Relies on AFFLICTIONS matching the enum's declaration order: a reordered list returns
        // the wrong kind, and an enum constant with no list entry throws
        // IndexOutOfBoundsException.
        return AFFLICTIONS.get(a.ordinal());
    }

    /**
     * Call once with the mod bus. Calling this static method first initialises the class, so every
     * holder above is already in KINDS when the register is attached.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    // === queries ===

    public static boolean has(LivingEntity entity, DeferredHolder<ConditionKind, ConditionKind> kind) {
        // Checks by the holder's id, so the holder's value is never resolved here.
        return Conditions.has(entity, kind.getId());
    }

    /** Whether {@code entity} currently holds any affliction. */
    public static boolean afflicted(LivingEntity entity) {
        // Returns on the first affliction found; the list order only decides which check runs
        // first.
        for (DeferredHolder<ConditionKind, ConditionKind> c : AFFLICTIONS) if (has(entity, c)) return true;
        // Reached only when none of the four is held.
        return false;
    }

    // === builders ===

    private static DeferredHolder<ConditionKind, ConditionKind> affliction(MindRules.Affliction a, String item) {
        // The same id serves as the registry name and the translation-key segment: for an id "x"
        // and tail "t" the cure key is "condition.melnevex_magic.x.cure.t".
        String name = a.id();
        // The supplier runs only when the registry builds the kind, so Afflictions.ENDS is read
        // then, not at class initialisation.
        return KINDS.register(name, () -> {
            // Afflictions cannot be resisted and keep the strongest instance. The lambdas capture
            // the affliction, so one Afflictions.tick and one Afflictions.ended serve all four
            // kinds.
            ConditionKind.Builder b = ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(AFFLICTION_ACCENT).item(mc(item)).school(SCHOOL)
                    .resist(ResistRule.unblockable(ResistKind.MIND))
                    .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
                    .ticker(20, (level, e, inst) -> Afflictions.tick(level, e, inst, a))
                    .onEnd((e, inst, reason) -> Afflictions.ended(e, a));
            // One cure line per way the affliction ends, taken from Afflictions.ENDS.
            for (String tail : Afflictions.ENDS.get(a)) {
                // Adds one cure line per tail, so an empty tail list leaves the kind with no cure
                // text.
                b.cure(Component.translatable("condition.melnevex_magic." + name + ".cure." + tail));
            }
            return b.build();
        });
    }

    /**
     * The single-line cure used by the non-affliction kinds: cure("dread") yields the key
     * "condition.melnevex_magic.dread.cure".
     */
    static Component cure(String name) {
        return Component.translatable("condition.melnevex_magic." + name + ".cure");
    }

    private static Identifier id(String path) {
        // Resolves in the mod's namespace, so id("heartstring") gives melnevex_magic:heartstring,
        // the icon used for beguiled.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private static Identifier mc(String path) {
        // Uses the default (minecraft) namespace for vanilla item icons such as goat_horn or
        // skeleton_skull.
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * No instances; the class only holds static registrations and queries.
     */
    private MindConditions() {}
}
