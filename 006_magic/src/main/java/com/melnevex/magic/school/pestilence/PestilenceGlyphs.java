package com.melnevex.magic.school.pestilence;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Pestilence school's glyphs: {@link #SICKEN} casts the held strain, {@link #CULTURE} starts a
 * symbiont chosen by the offhand food, and {@link #PHAGE} draws one strain out of a target.
 */
public final class PestilenceGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Base symbiont duration in ticks, stretched by the step's duration. */
    public static final int SYMBIONT_TICKS = 10 * 60 * 20;

    /** Hunger spent to culture a symbiont. */
    public static final float CULTURE_HUNGER = 6.0F;

    /**
     * Casts the held vial's strain on each target.
     *
     * <p>Each target costs the strain's {@linkplain Strains#tuftFor tuft} from the ledger; the vial
     * itself is emptied once the cast is prepared.
     */
    public static final DeferredHolder<Glyph, Glyph> SICKEN = GLYPHS.register("sicken",
            () -> Glyph.effect(new EffectBehaviour() {
                /** The strain each caster prepared, read before the vial is emptied. */
                private final Map<LivingEntity, Identifier> strains = new WeakHashMap<>();

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // The strain is held from prepare, since the vial may already be emptied
                    // when a target is reached.
                    var strain = strains.getOrDefault(ctx.caster(), held(ctx.caster()));
                    if (strain == null) return;

                    // Reachability is judged per target.
                    if (!Strains.mayReach(ctx.caster(), target, Pestilence.PESTILENCE_PVP)) {
                        Say.stop(ctx, "pestilence.spared", target.getName());
                        return;
                    }

                    // The ledger is charged before the strike and is not refunded when the strain
                    // fails to take, so an immune target still costs the full tuft.
                    if (!ctx.ledger().pay(School.PESTILENCE, Strains.tuftFor(strain))) {
                        Say.stop(ctx, "pestilence.short", Strains.name(strain));
                        return;
                    }

                    // Tell the caster when the strain failed to take.
                    if (Strains.cast(target, strain, ctx.origin(target)).isEmpty() && !ctx.quiet()
                            && ctx.player() != null) {
                        ctx.player().sendOverlayMessage(Strains.say("did_not_take",
                                Strains.name(strain), target.getName()));
                    }
                }

                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    var strain = held(ctx.caster());

                    // Refuse when the held strain cannot be cast, or its depth needs more arcana
                    // than the player has.
                    var why = Strains.whyNot(ctx.caster(), strain);
                    // Only a player is checked against arcana; a non-player caster skips this
                    // check and is judged by whyNot alone.
                    if (why == null && ctx.player() != null) {
                        int needed = Strains.arcanaFor(strain);
                        // As an example, a depth 2 strain needs 8 arcana, so a player at level 7
                        // is refused before anything is spent.
                        if (CasterProgress.get().level(ctx.player()) < needed)
                            why = Strains.say("arcana", needed, Strains.name(strain));
                    }
                    if (why != null) {
                        if (!ctx.quiet() && ctx.player() != null) ctx.player().sendOverlayMessage(why);
                        return Prepared.REFUSE;
                    }
                    strains.put(ctx.caster(), strain);
                    // The vial is emptied after preparing, once for the whole cast, and not once
                    // per target.
                    return Prepared.then(() -> spendVial(ctx.caster()));
                }

                @Override
                public String amount(double power, double duration) {
                    // A strike lasts CAST_TICKS, which is 2400 ticks, so the amount shown is 120
                    // seconds whatever the power.
                    return CommonGlyphs.whole(Strains.CAST_TICKS / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    // The quote is priced with food poisoning's tuft, the lowest rung, so a deeper
                    // held strain costs more per target than this figure shows.
                    return Quote.perTarget(Strains.tuftFor(CoreIllnesses.FOOD_POISONING),
                                    Say.work("strain_depth"))
                            .leaves(Say.leaves("cast_strain"));
                }
            })
            .school(School.PESTILENCE)
            .tier(Tier.I)
            .cost(6)
            .color(School.PESTILENCE.accent())
            .build());

    /**
     * Starts a symbiont in a trusted target: the offhand food chooses the culture.
     */
    public static final DeferredHolder<Glyph, Glyph> CULTURE = GLYPHS.register("culture",
            () -> Glyph.effect(new EffectBehaviour() {
                /** The symbiont each caster's food chose at prepare. */
                private final Map<LivingEntity, Identifier> symbionts = new WeakHashMap<>();

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    var food = ctx.caster().getOffhandItem();
                    // The symbiont is chosen from the food held at prepare, since that stack may
                    // have been shrunk before the effect lands.
                    var kind = symbionts.getOrDefault(ctx.caster(), symbiontFor(food));

                    if (!trusted(ctx.caster(), target)) {
                        Say.stop(ctx, "pestilence.not_trusted", target.getName());
                        return;
                    }

                    // A target already hosting this symbiont is left as it is.
                    if (Conditions.has(target, kind)) return;

                    // Durations below 1 are raised to 1, so a step never shortens the symbiont.
                    // For example, a duration of 1.5 gives 18000 ticks.
                    int ticks = (int) Math.round(SYMBIONT_TICKS * Math.max(1, step.duration()));
                    Conditions.apply(target, kindOf(kind), 1, ticks, ctx.origin(target));
                }

                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    var food = ctx.caster().getOffhandItem();
                    if (!food.has(DataComponents.FOOD)) {
                        if (!ctx.quiet() && ctx.player() != null)
                            ctx.player().sendOverlayMessage(Strains.say("no_food"));
                        return Prepared.REFUSE;
                    }

                    symbionts.put(ctx.caster(), symbiontFor(food));
                    // A non-creative player pays one offhand food and some hunger.
                    return Prepared.then(() -> {
                        // The food is paid once in the prepared action, however many targets the
                        // cast has.
                        if (ctx.player() == null || ctx.player().isCreative()) return;
                        ctx.caster().getOffhandItem().shrink(1);
                        ctx.player().causeFoodExhaustion(CULTURE_HUNGER);
                    });
                }

                @Override
                public String amount(double power, double duration) {
                    // This is the same sum as onEntity, in seconds. For example, a duration of 2
                    // gives 1200.
                    return CommonGlyphs.whole(SYMBIONT_TICKS * Math.max(1, duration) / 20);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.leaves("symbiont"),
                                    Say.leaves("hunger"));
                }
            })
            .school(School.PESTILENCE)
            .tier(Tier.II)
            .arcana(4)
            .cost(8)
            .color(0xFFC3DE6B)
            .build());

    /**
     * Unmake one strain by drawing it out, leaving the target immune to it.
     */
    public static final DeferredHolder<Glyph, Glyph> PHAGE = GLYPHS.register("phage",
            () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Draw the deepest strain first, falling back to any illness the target has.
                    var kind = Strains.worst(target)
                            .or(() -> Illnesses.of(target).stream().findFirst().map(c -> c.kind()));
                    if (kind.isEmpty()) return;

                    // The phage's own translated name is given as the cause of the cure.
                    Strains.phage(target, kind.get(), Component.translatable(PHAGE.get().langKey()));
                }

                @Override
                public String amount(double power, double duration) {
                    return CommonGlyphs.whole(1);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(Say.leaves("phage"));
                }
            })
            .school(School.PESTILENCE)
            .tier(Tier.III)
            .arcana(12)
            .cost(10)
            .color(0xFF7FD6A4)
            .build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /** The held vial's strain — offhand first, then main hand. */
    public static @Nullable Identifier held(LivingEntity caster) {
        // The offhand wins when both hands hold a strain vial, and spendVial uses the same order
        // so that the emptied vial is the one that was cast.
        var offhand = PestilenceContent.strainOf(caster.getOffhandItem());
        return offhand != null ? offhand : PestilenceContent.strainOf(caster.getMainHandItem());
    }

    /**
     * Empties the held vial. Only a non-creative server player spends anything.
     */
    private static void spendVial(LivingEntity caster) {
        var stack = PestilenceContent.strainOf(caster.getOffhandItem()) != null
                ? caster.getOffhandItem() : caster.getMainHandItem();
        // The stack is checked again because the main hand may hold no vial at all.
        if (PestilenceContent.strainOf(stack) == null || !(caster instanceof ServerPlayer player)) return;
        if (player.isCreative()) return;

        CultureJarBlock.empty(stack, player);
    }

    /**
     * The symbiont a food starts: mushrooms give {@link PestilenceConditions#ROOTFRIEND}, any other
     * food gives {@link PestilenceConditions#IRONFLORA}.
     */
    public static Identifier symbiontFor(ItemStack food) {
        var mushroom = food.is(Items.BROWN_MUSHROOM)
                || food.is(Items.RED_MUSHROOM)
                || food.is(Items.MUSHROOM_STEW);
        return mushroom ? PestilenceConditions.ROOTFRIEND : PestilenceConditions.IRONFLORA;
    }

    /**
     * The caster always trusts itself; a player target must be trusted, any other target allied.
     */
    private static boolean trusted(LivingEntity caster, LivingEntity target) {
        // An identity check, so a caster may always culture itself even with no allegiance to
        // itself.
        return caster == target
                || (target instanceof Player
                        ? Allegiance.trusted(caster, target)
                        : Allegiance.allied(caster, target));
    }

    /** The condition kind a symbiont id instantiates. */
    private static ConditionKind kindOf(Identifier symbiont) {
        // Any id other than ROOTFRIEND maps to IRONFLORA, which matches symbiontFor's two
        // outcomes.
        return symbiont.equals(PestilenceConditions.ROOTFRIEND)
                ? PestilenceConditions.ROOTFRIEND_KIND.get()
                : PestilenceConditions.IRONFLORA_KIND.get();
    }

    private PestilenceGlyphs() {
    }
}
