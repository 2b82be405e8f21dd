/*
 * Registers the eldritch school's three effect glyphs into one deferred register and defines how
 * each is checked, priced and carried out. Each behaviour's prepare decides, before the cast
 * lands, whether it may go, and asks NervePrice for the nerve charge. Unfold and Commune defer
 * both their effect and that charge into a Prepared.then callback. Glimpse instead acts in
 * onEntity and onBlock, sending readouts through the Glimpse helpers. Shared helpers build the
 * insight price line for quotes, send overlay messages, test where Commune may be cast and list
 * the glyph ids.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.nerve.NerveSources;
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
import com.melnevex.magic.school.mind.NervePrice;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// What the school can do. Three glyphs, one per tier: see, step, commune.
///
/// Their nerve prices are scaled at cast time by the caster's own [Insight]; see [EldritchRules].
public final class EldritchGlyphs {

    /**
     * Must be attached to the mod bus through register before any holder below is read.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /// Reads a creature, or a block when no entity is targeted, and shows the readout to the caster.
    /// Cast on oneself it begins a glimpse and applies Star-touched for the spell's time.
    public static final DeferredHolder<Glyph, Glyph> GLIMPSE = GLYPHS.register("glimpse",
            () -> Glyph.effect(new EffectBehaviour() {

                @Override
                public void onEntity(CastContext x, Spell.Step s, double power, LivingEntity target) {
                    // Non-player casters get no effect, since both the readout and the condition
                    // are shown to a player.
                    ServerPlayer caster = x.caster() instanceof ServerPlayer p ? p : null;
                    if (caster == null) {
                        return;
                    }
                    // glimpseTicks scales 200 ticks by the spell's duration, with 1 as the least
                    // factor, so duration 1.5 gives 300 ticks and duration 0.5 still gives 200.
                    int ticks = EldritchRules.glimpseTicks(s.duration());
                    if (target == caster) {
                        // Targeting oneself starts a glimpse instead of reading the caster; the
                        // condition call may yield nothing, and only a present condition is passed
                        // to Glimpse.touched.
                        Glimpse.begin(caster);

                        x.condition(caster, EldritchConditions.STAR_TOUCHED.get(), 1, ticks)
                                .ifPresent(c -> Glimpse.touched(x.level(), caster, c));
                    } else {
                        Glimpse.show(caster, Glimpse.readCreature(target), ticks);
                    }
                }

                @Override
                public boolean onBlock(CastContext x, Spell.Step s, double power, Targets from, BlockPos at) {
                    // Reports false when the targets include any entity, leaving those to
                    // onEntity, or when the caster is not a player.
                    if (!from.entities().isEmpty() || !(x.caster() instanceof ServerPlayer caster)) {
                        return false;
                    }
                    Glimpse.show(caster, Glimpse.readBlock(x.level(), at), EldritchRules.glimpseTicks(s.duration()));
                    return true;
                }

                @Override
                public int blockBudget(Spell.Step s, double power) {
                    // At most one block is read per step.
                    return 1;
                }

                @Override
                public Prepared prepare(CastContext x, Targets targets) {
                    // With no player behind the cast there is no nerve to charge, so it goes ahead
                    // unpriced.
                    if (x.player() == null) return Prepared.GO;
                    return NervePrice.prepare(x, glimpseGlyph(), Insight.price(x.player(), EldritchRules.GLIMPSE_NERVE));
                }

                @Override
                public String amount(double power, double duration) {
                    // Shows the readout length in seconds, so 300 ticks becomes 15.
                    return CommonGlyphs.whole(EldritchRules.glimpseTicks(duration) / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
                    return Quote.none()
                            .leaves(Say.condition(EldritchConditions.STAR_TOUCHED),
                                    Say.leaves("a_readout"),
                                    insightPrice(EldritchRules.GLIMPSE_NERVE));
                }
            }).school(School.ELDRITCH).tier(Tier.I).cost(4).color(0xFF9FF2CF).build());

    /// Unfolds a way through the targeted block's face, or downward when cast on oneself.
    public static final DeferredHolder<Glyph, Glyph> UNFOLD = GLYPHS.register("unfold",
            () -> Glyph.effect(new EffectBehaviour() {

                @Override
                public Prepared prepare(CastContext x, Targets targets) {
                    if (!(x.caster() instanceof ServerPlayer caster)) {
                        return Prepared.REFUSE;
                    }
                    BlockPos start;
                    Direction away;
                    // Cast with the self form, the way starts at the block under the caster's feet
                    // and runs downward.
                    if (x.spell().form() == CommonGlyphs.SELF.get()) {
                        start = caster.blockPosition().below();
                        away = Direction.DOWN;
                    } else if (targets.entities().isEmpty() && !targets.area() && !targets.blocks().isEmpty()) {
                        // Needs no entities, no area and at least one block; the first block is
                        // the start and the direction is opposite the hit face, so the way leads
                        // into the wall, away from the caster.
                        start = targets.blocks().getFirst();
                        away = targets.face().getOpposite();
                    } else {
                        // Any other targeting refuses with a no-wall message.
                        tell(x, "unfold.no_wall");
                        return Prepared.REFUSE;
                    }

                    // Planned up front so a blocked way refuses before any nerve is priced.
                    Unfold.Plan plan = Unfold.plan(caster, start, away);
                    if (!plan.moves()) {
                        // The lowercased outcome name picks the message key, and UNFOLD_MOST (3)
                        // is passed as its argument.
                        tell(x, "unfold." + plan.outcome().name().toLowerCase(Locale.ROOT), EldritchRules.UNFOLD_MOST);
                        return Prepared.REFUSE;
                    }

                    float price = Insight.price(caster, EldritchRules.UNFOLD_NERVE);
                    Prepared paid = NervePrice.prepare(x, unfoldGlyph(), price);
                    // Any price result that does not go is returned unchanged, so neither the move
                    // nor the charge happens.
                    if (!paid.go()) {
                        return paid;
                    }

                    // The move and the charge both wait until the cast lands.
                    return Prepared.then(() -> {
                        // The move runs before the deferred charge; the charge callback is skipped
                        // when NervePrice left none.
                        Unfold.go(caster, plan);
                        if (paid.after() != null) paid.after().run();
                    });
                }

                @Override
                public String amount(double power, double duration) {
                    // The shown reach is the fixed limit, not scaled by power or duration.
                    return Integer.toString(EldritchRules.UNFOLD_MOST);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
                    return Quote.none()
                            .leaves(Say.leaves("unfold", EldritchRules.UNFOLD_MOST), insightPrice(EldritchRules.UNFOLD_NERVE));
                }
            }).school(School.ELDRITCH).tier(Tier.II).cost(6).arcana(4).color(0xFF2BB07F).build());

    /// Gains a rank of insight, in the dark or near a listening stone, and leaves the caster watched.
    public static final DeferredHolder<Glyph, Glyph> COMMUNE = GLYPHS.register("commune",
            () -> Glyph.effect(new EffectBehaviour() {

                @Override
                public Prepared prepare(CastContext x, Targets targets) {
                    if (!(x.caster() instanceof ServerPlayer caster)) {
                        return Prepared.REFUSE;
                    }
                    // Checks run in order: place, full insight, then price. A caster who cannot
                    // commune is never priced.
                    if (!mayCommune(caster)) {
                        tell(x, "commune.where", EldritchRules.COMMUNE_STONE_REACH);
                        return Prepared.REFUSE;
                    }
                    // MAX_INSIGHT is 30, so a caster at rank 30 is refused.
                    if (Insight.get(caster) >= EldritchRules.MAX_INSIGHT) {
                        tell(x, "insight.full", EldritchRules.MAX_INSIGHT);
                        return Prepared.REFUSE;
                    }

                    float price = Insight.price(caster, EldritchRules.COMMUNE_NERVE);
                    Prepared paid = NervePrice.prepare(x, communeGlyph(), price);
                    if (!paid.go()) {
                        return paid;
                    }

                    return Prepared.then(() -> {
                        // Charges first, then adds the rank and reads it back, so the watched
                        // stage and message use the rank as Insight stores it. Going from rank 9
                        // to 10 gives stage 2, rank 20 or more gives stage 3, and the mark lasts
                        // 1200 ticks.
                        if (paid.after() != null) paid.after().run();
                        // The watched stage follows the new rank.
                        Insight.add(caster, 1);
                        int rank = Insight.get(caster);
                        Watching.watch(caster, EldritchRules.watchedStage(rank), EldritchRules.WATCHED_TICKS,
                                Origin.ability(Insight.ID,
                                        Component.translatable("condition.melnevex_magic.watched.by_commune"),
                                        caster));
                        // The message gets the rank and its percentage, so rank 10 sends 10 and
                        // 100.
                        tell(x, "commune.done", rank, rank * EldritchRules.INSIGHT_STEP_PERCENT);
                    });
                }

                @Override
                public String amount(double power, double duration) {
                    // Each cast gains exactly one rank.
                    return "1";
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
                    return Quote.none()
                            .leaves(Say.leaves("insight_gained"), Say.condition(EldritchConditions.WATCHED),
                                    insightPrice(EldritchRules.COMMUNE_NERVE));
                }
            }).school(School.ELDRITCH).tier(Tier.III).cost(8).arcana(8).color(0xFF1F7A5A).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /**
     * These accessors read the holders when called, at prepare time, after registration has bound
     * them.
     */
    private static Glyph glimpseGlyph() {
        return GLIMPSE.get();
    }

    private static Glyph unfoldGlyph() {
        return UNFOLD.get();
    }

    private static Glyph communeGlyph() {
        return COMMUNE.get();
    }

    /// Commune needs the player to stand in the dark, or a listening stone within reach.
    public static boolean mayCommune(ServerPlayer player) {
        // Light at or below 4 is enough, and the stone search is skipped.
        if (NerveSources.light(player) <= EldritchRules.COMMUNE_DARK) {
            return true;
        }
        int r = EldritchRules.COMMUNE_STONE_REACH;
        BlockPos at = player.blockPosition();
        // Otherwise scans every block in a cube 17 wide centred on the player's block (8 each
        // way), 4,913 positions, and returns at the first listening stone.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            if (player.level().getBlockState(p).is(EldritchContent.LISTENING_STONE.get())) {
                return true;
            }
        }
        return false;
    }

    /// The quote line for an insight-scaled nerve price.
    private static Component insightPrice(float base) {
        // Puts the base price and the 10 percent step into the quote text; the caster's own rank
        // is not used here.
        return Say.leaves("nerve_price_insight", Say.n(base), EldritchRules.INSIGHT_STEP_PERCENT);
    }

    private static void tell(CastContext x, String key, Object... args) {
        // Silent for quiet casts and when no player cast it. Keys get the school prefix, so
        // "unfold.no_wall" becomes "message.melnevex_magic.eldritch.unfold.no_wall".
        if (!x.quiet() && x.player() != null) {
            x.player().sendOverlayMessage(
                    Component.translatable("message.melnevex_magic.eldritch." + key, args));
        }
    }

    static List<String> ids() {
        List<String> out = new ArrayList<>();
        // Ids come in fixed order (glimpse, unfold, commune) as registry paths without the
        // namespace.
        for (DeferredHolder<Glyph, Glyph> g : List.of(GLIMPSE, UNFOLD, COMMUNE)) {
            out.add(g.getId().getPath());
        }
        return out;
    }

    private EldritchGlyphs() {}
}
