package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Eldritch's conditions: Star-touched, Watched and Insight. */
public final class EldritchConditions
{
    /**
     * Holds the three condition kinds under the melnevex_magic namespace; it must be attached to
     * the mod bus in register before the registry event fires, or the holders below never resolve.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /**
     * Every Eldritch condition reports this identifier as its school, built from the school's own
     * id.
     */
    public static final Identifier SCHOOL = Identifier.fromNamespaceAndPath("melnevex_magic",
                                                                            School.ELDRITCH.id());

    /** Accent colour of the Watched condition. */
    public static final int WATCHED_ACCENT = 0xFF2E8C6A;

    /** Accent colour of the Star-touched condition. */
    public static final int STAR_ACCENT = 0xFF9FF2CF;

    /**
     * Refreshing means a reapplied Star-touched restarts its timer instead of stacking; the ticker
     * runs every 20 ticks, once a second.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> STAR_TOUCHED = KINDS.register(
        "star_touched", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AFFLICTION)
            .accent(STAR_ACCENT)
            .item(mc("amethyst_shard"))
            .school(SCHOOL)
            .resist(ResistRule.unblockable(ResistKind.HEX))
            .stacking(ConditionKind.Stacking.REFRESH)
            .ticker(20, Glimpse::touched)
            .cure(cure("star_touched")).build());

    /**
     * Watched has three stages and keeps the strongest application, so a weaker reapply cannot
     * lower an existing stage; it ticks every 40 ticks, every two seconds.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WATCHED = KINDS.register(
        "watched", () -> ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
            .accent(WATCHED_ACCENT)
            .item(mc("ender_eye"))
            .school(SCHOOL)
            .stages(3)
            .resist(ResistRule.unblockable(ResistKind.HEX))
            .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
            .ticker(40, Watching::watched)
            .cure(cure("watched")).build());

    // Insight — a record rather than a felt effect: it has no ticker.
    public static final DeferredHolder<ConditionKind, ConditionKind> INSIGHT = KINDS.register(
        "insight", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AFFLICTION)
            .accent(School.ELDRITCH.accent())
            .item(id("insight_shard"))
            .school(SCHOOL)
            .cure(cure("insight")).build());

    public static void register(final IEventBus modBus)
    {
        KINDS.register(modBus);
    }

    public static boolean has(final LivingEntity holder,
                              final DeferredHolder<ConditionKind, ConditionKind> kind)
    {
        // Looks the condition up by its registered id, so the kind must already be registered when
        // this is called.
        return Conditions.has(holder, kind.getId());
    }

    static Component cure(final String kind)
    {
        // For "watched" this gives the key condition.melnevex_magic.watched.cure, which the
        // language files must define.
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    private static Identifier id(final String path)
    {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private static Identifier mc(final String path)
    {
        // Resolves into the minecraft namespace, so amethyst_shard and ender_eye name vanilla
        // items.
        return Identifier.withDefaultNamespace(path);
    }

    private EldritchConditions() {}
}
