/*
 * Keeps a fixed catalogue of named example spells and serves it for lookup by id, by exact glyph
 * row and by school. Each example pairs an id with a Spell built from a trigger and a glyph row.
 * The list is built once, on the first call to all(), and every other method reads through that
 * call, so the glyph get() calls run on first access and not when the class loads. idOf and nameOf
 * turn any spell into a cast identifier and a display name. An exact glyph-row match uses the
 * example's id and lang key, a free combination uses its first step's effect, and an empty spell
 * gets fixed fallbacks.
 */
package com.melnevex.magic.spell;

import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.divine.DivineGlyphs;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.electric.ElectricGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.school.necromancy.NecroGlyphs;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.school.pestilence.PestilenceGlyphs;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.school.voids.VoidGlyphs;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.witchery.WitcheryGlyphs;
import com.melnevex.magic.school.xenomancy.XenoGlyphs;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Named example spells. Two roles:
 *
 * <ol>
 * <li><b>Guidebook content</b> — each one is a complete worked example: glyphs, rendered steps, and
 *     cost.</li>
 * <li><b>Recognition</b> — a cast whose glyph row matches an example gets that example's id and
 *     its name in the cast readout.</li>
 * </ol>
 *
 * <p>Free combinations without a name are not failures — the cast readout auto-names them.
 */
public final class SpellExamples {

    /**
     * A named example spell. Its {@code id} names its lang key and, through {@link #idOf}, the
     * identifier of a matching cast.
     */
    public record Example(String id, Spell spell) {
        /** The lang key of the spell's name. */
        public String langKey() {
            // For an id of "firebolt" this gives "spell.melnevex_magic.example.firebolt".
            return "spell.melnevex_magic.example." + id;
        }

        /** The schools the spell's glyphs carry, derived from the spell. */
        public Set<School> schools() {
            // The set comes entirely from the spell's glyphs. An empty set here is what places the
            // example under the common school in of().
            return spell.schools();
        }
    }

    /** Built lazily on first read. */
    private static volatile @Nullable List<Example> all;

    /** The examples, built on the first call. */
    public static List<Example> all() {
        // The volatile field is read once into a local, so the null check and the returned value
        // refer to the same list even if another thread sets the field in between.
        var out = all;
        // On the first call the list is built and stored through the volatile field, and later
        // calls return the stored list without rebuilding it.
        if (out == null) all = out = build();
        // Returns the local rather than reading the field a second time.
        return out;
    }

    /**
     * The order of this list matters to the lookups. byId and matching return the earliest hit,
     * firstFor's fallback takes the first example of a school, and of() keeps this order. List.of
     * also makes the result unmodifiable, so callers of all() cannot add or remove examples.
     */
    private static List<Example> build() {
        // Each entry fixes one trigger and one glyph row. A later entry with a repeated id or an
        // identical glyph row would never be found, because the lookups stop at the first match.
        return List.of(
                // ── mixed schools ───────────────────────────────────────
                new Example("firebolt", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), CommonGlyphs.HARM.get(), FireGlyphs.KINDLE.get())),
                new Example("mend", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), CommonGlyphs.HEAL.get(), CommonGlyphs.AMPLIFY.get())),
                new Example("frost_nova", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), FireGlyphs.FREEZE.get(), CommonGlyphs.HARM.get())),
                new Example("verdant_burst", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), CommonGlyphs.WIDEN.get(), WitcheryGlyphs.GROW.get())),
                new Example("blink", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), SpaceGlyphs.BLINK.get())),
                new Example("miners_light", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), CommonGlyphs.LIGHT.get())),
                new Example("thorns", Spell.of(Spell.Trigger.ON_HURT,
                        CommonGlyphs.TOUCH.get(), CommonGlyphs.HARM.get(), AirGlyphs.GUST.get())),
                new Example("vigil", Spell.of(Spell.Trigger.PULSE,
                        CommonGlyphs.SELF.get(), CommonGlyphs.HEAL.get())),
                // ── earth ───────────────────────────────────────────────
                new Example("pitfall", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), EarthGlyphs.SETTLE.get())),
                new Example("delve", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), EarthGlyphs.SENSE.get())),
                new Example("rampart", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), EarthGlyphs.HEAVE.get())),
                // ── water ───────────────────────────────────────────────
                new Example("water_whip", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), WaterGlyphs.DRAW.get())),
                new Example("drench", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), WaterGlyphs.SOAK.get())),
                new Example("riptide", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), WaterGlyphs.SURGE.get())),
                // ── fire ────────────────────────────────────────────────
                new Example("hearthfire", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), FireGlyphs.SMELT.get())),
                new Example("thaw", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), FireGlyphs.WARM.get())),
                // ── air ─────────────────────────────────────────────────
                new Example("updraft", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), AirGlyphs.DRAFT.get())),
                new Example("steal_breath", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), AirGlyphs.BREATHE.get())),
                new Example("divers_bubble", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), AirGlyphs.BUBBLE.get())),
                // ── compound aspect shields ─────────────────────────────
                new Example("heat_ward", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), CommonGlyphs.SHIELD.get(), FireGlyphs.FREEZE.get())),
                new Example("pressure_ward", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), CommonGlyphs.SHIELD.get(), AirGlyphs.BREATHE.get())),
                // ── compound shield with air ────────────────────────────
                new Example("lee", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), CommonGlyphs.SHIELD.get(), AirGlyphs.GUST.get())),
                // ── space ───────────────────────────────────────────────
                new Example("float", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), SpaceGlyphs.WEIGHTLESS.get())),
                new Example("trade_places", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), SpaceGlyphs.SWAP.get())),
                // ── time ────────────────────────────────────────────────
                new Example("hasten", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), TimeGlyphs.QUICKEN.get())),
                new Example("hinder", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), TimeGlyphs.LAG.get())),
                new Example("recall", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), TimeGlyphs.RECALL.get())),
                new Example("stasis", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), TimeGlyphs.STASIS.get())),
                // ── void ────────────────────────────────────────────────
                new Example("the_hold", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), VoidGlyphs.HOLD.get())),
                new Example("vanish", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), VoidGlyphs.VEIL.get())),
                new Example("silence", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), VoidGlyphs.SUPPRESS.get())),
                new Example("doorway", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), VoidGlyphs.HOLLOW.get())),
                // ── electric ────────────────────────────────────────────
                new Example("jump_start", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), ElectricGlyphs.CHARGE.get())),
                new Example("shock", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), ElectricGlyphs.SHOCK.get())),
                new Example("earthing", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), ElectricGlyphs.GROUND.get())),
                new Example("pull_iron", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), ElectricGlyphs.LODESTONE.get())),
                new Example("call_lightning", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), ElectricGlyphs.CALL_LIGHTNING.get())),
                // ── oneiromancy ─────────────────────────────────────────
                new Example("whisper", Spell.of(Spell.Trigger.CAST,
                        OneiroGlyphs.THREAD.get(), OneiroGlyphs.SEND.get())),
                new Example("lull", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), OneiroGlyphs.LULL.get())),
                new Example("night_light", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), OneiroGlyphs.WARD.get())),
                // ── necromancy ──────────────────────────────────────────
                new Example("ask_the_dead", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), NecroGlyphs.ASK.get())),
                new Example("raise", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), NecroGlyphs.RAISE.get())),
                new Example("deathmark", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), NecroGlyphs.DRAIN.get())),
                new Example("rupture", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), NecroGlyphs.RUPTURE.get())),
                // ── xenomancy ───────────────────────────────────────────
                new Example("call_servitor", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), XenoGlyphs.CALL.get())),
                new Example("bound_tool", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), XenoGlyphs.BIND.get())),
                new Example("banish", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), XenoGlyphs.BANISH.get())),
                // ── witchery ────────────────────────────────────────────
                new Example("the_hex", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), WitcheryGlyphs.HEX.get())),
                new Example("unravel", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), WitcheryGlyphs.UNRAVEL.get())),
                // ── divine ──────────────────────────────────────────────
                new Example("blessing", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), DivineGlyphs.BLESS.get())),
                new Example("cleansing", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), DivineGlyphs.CLEANSE.get())),
                // ── pestilence ──────────────────────────────────────────
                new Example("sicken", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), PestilenceGlyphs.SICKEN.get())),
                new Example("share_a_culture", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), PestilenceGlyphs.CULTURE.get())),
                new Example("phage", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), PestilenceGlyphs.PHAGE.get())),
                // ── mind ────────────────────────────────────────────────
                new Example("steady", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), MindGlyphs.SOOTHE.get())),
                new Example("rally", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BURST.get(), MindGlyphs.RALLY.get())),
                new Example("fright", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), MindGlyphs.DREAD.get())),
                new Example("beguile", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), MindGlyphs.BEGUILE.get())),
                new Example("unnerve", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), MindGlyphs.UNNERVE.get())),
                new Example("command", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.BOLT.get(), MindGlyphs.COMMAND.get())),
                // ── eldritch ────────────────────────────────────────────
                new Example("glimpse", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), EldritchGlyphs.GLIMPSE.get())),
                new Example("unfold", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.TOUCH.get(), EldritchGlyphs.UNFOLD.get())),
                new Example("commune", Spell.of(Spell.Trigger.CAST,
                        CommonGlyphs.SELF.get(), EldritchGlyphs.COMMUNE.get())));
    }

    /** The example with this id, or {@code null}. */
    public static @Nullable Example byId(String id) {
        // A linear scan over the whole list on every call. A null id matches nothing, because
        // String.equals(null) is false, so byId(null) returns null and does not throw.
        for (var e : all()) if (e.id.equals(id)) return e;
        // A null here is passed straight on by firstFor. For example, an id in its table that
        // matches no entry makes that school's lead example null.
        return null;
    }

    /** The example whose glyph row is exactly this, or {@code null}. */
    public static @Nullable Example matching(List<Glyph> glyphs) {
        // List equality compares size, order and each element. BOLT, HARM, KINDLE matches
        // firebolt, but HARM, BOLT, KINDLE or the same row with an extra glyph matches nothing.
        // The trigger is not compared, so a CAST spell with the glyph row of thorns still resolves
        // to thorns.
        for (var e : all()) if (e.spell().glyphs().equals(glyphs)) return e;
        // Null marks a free combination, and idOf and nameOf then fall back to the spell's first
        // step.
        return null;
    }

    /** The example shown first for this school. */
    public static @Nullable Example firstFor(School school) {
        // Each listed school has its lead example pinned by id, independent of list order. Only
        // the default branch depends on where examples sit in build().
        return switch (school) {
            case FIRE -> byId("firebolt");
            case WATER -> byId("water_whip");
            case EARTH -> byId("pitfall");
            case AIR -> byId("updraft");
            // blink comes from the mixed group, so it leads SPACE even though float is listed
            // under space.
            case SPACE -> byId("blink");
            case TIME -> byId("hasten");
            case VOID -> byId("the_hold");
            case ELECTRIC -> byId("jump_start");
            // WITCHERY leads with verdant_burst from the mixed group rather than the_hex from the
            // witchery group.
            case WITCHERY -> byId("verdant_burst");
            case NECROMANCY -> byId("ask_the_dead");
            case XENOMANCY -> byId("call_servitor");
            case DIVINE -> byId("blessing");
            case PESTILENCE -> byId("sicken");
            // Schools without their own case get the first example, in build() order, whose
            // derived schools contain them. They get null when no example carries that school.
            default -> all().stream().filter(e -> e.schools().contains(school)).findFirst().orElse(null);
        };
    }

    /** The examples of this school; for the common school, the examples that carry no school. */
    public static List<Example> of(School school) {
        // For the common school the filter keeps only examples whose schools set is empty. For any
        // other school it keeps examples that include it, so an example whose glyphs carry two
        // schools appears in the lists of both. The result is an unmodifiable list in build()
        // order.
        return all().stream()
                .filter(e -> school.common() ? e.schools().isEmpty() : e.schools().contains(school))
                .toList();
    }

    /**
     * The identifier of a cast of this spell.
     *
     * <p>Named spells resolve to their example's id, free combinations to their first step's effect,
     * and an empty spell to {@code melnevex_magic:spell}.
     */
    public static Identifier idOf(Spell spell) {
        // The exact-row match is checked first, so a named example always takes precedence over
        // the first-step fallback.
        var e = matching(spell.glyphs());
        // A named cast takes the example's id as its path, for example melnevex_magic:firebolt.
        if (e != null) return Identifier.fromNamespaceAndPath("melnevex_magic", e.id());
        // Reached only for a free combination, that is, a glyph row that matches no example.
        var steps = spell.steps();
        // An empty spell becomes melnevex_magic:spell. Otherwise the first step's effect id is
        // used, so two free combinations that start with the same effect share one identifier.
        return steps.isEmpty() ? Identifier.fromNamespaceAndPath("melnevex_magic", "spell")
                : steps.getFirst().effect().id();
    }

    /** The name a cast of this spell goes by. */
    public static Component nameOf(Spell spell) {
        // Uses the same match as idOf, so a spell's name and its identifier always come from the
        // same example or the same first step.
        var e = matching(spell.glyphs());
        // A named cast shows its example's translated name. For mend the key is
        // spell.melnevex_magic.example.mend.
        if (e != null) return Component.translatable(e.langKey());
        // Only a free combination gets here. Its name is built from the steps, not from the glyph
        // row.
        var steps = spell.steps();
        // An empty spell uses a key with no argument. Otherwise the translated name of the first
        // step's effect is passed as the single argument of the custom-spell key.
        return steps.isEmpty()
                ? Component.translatable("spell.melnevex_magic.custom.empty")
                : Component.translatable("spell.melnevex_magic.custom",
                        Component.translatable(steps.getFirst().effect().langKey()));
    }

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private SpellExamples() {}
}
