/*
 * Defines and registers the Mind school's six glyphs as effect behaviours in one deferred
 * register, each with its school, tier, cost and colour. When a spell reaches a target, onEntity
 * checks who the caster and target are: allegiance for the helpful glyphs, and
 * player-versus-player permission, immunity or charm rules for the harmful ones. It then applies a
 * condition, moves nerve, or hands off to Charms, Fear or Command. Dread, Unnerve and Command
 * charge a nerve price in prepare through NervePrice, and Command can refuse there too. amount and
 * quote turn MindRules values into the figures players see, and tell sends feedback to the casting
 * player.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.CoreNerve;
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

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The School of Mind's glyphs: Soothe, Rally, Dread, Beguile, Unnerve and Command.
 */
public final class MindGlyphs {

    /**
     * All six glyphs share this register, and its holders are filled only once register(modBus)
     * has attached it to the mod event bus.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    public static final DeferredHolder<Glyph, Glyph> SOOTHE =
            GLYPHS.register("soothe", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Player targets take the nerve path. The return after this branch keeps them
                    // out of the loop below, so a player's Dread or Unnerved is not ended by
                    // Soothe.
                    if (target instanceof ServerPlayer player) {
                        // A player who is neither the caster nor an ally gets nothing. ally()
                        // counts the caster as their own ally, so self-casts pass.
                        if (!ally(ctx, player)) {
                            tell(ctx, "soothe.ally_only", target.getName());
                        } else {
                            // Restores SOOTHE_NERVE scaled by power, e.g. 20 × 1.5 = 30 nerve at
                            // power 1.5, with the caster named in the source text.
                            Nerve.restore(player, (float) (MindRules.SOOTHE_NERVE * power), id("soothe"),
                                    Component.translatable("nerve.melnevex_magic.source.soothed", ctx.caster().getName()),
                                    ctx.origin(player));
                            // Afflictions.soothe runs after the nerve is restored, which matches
                            // the quote's "an_affliction_ends" line.
                            Afflictions.soothe(player);
                        }
                        return;
                    }
                    // Other targets: end the school's own fear conditions.
                    for (var held : List.of(MindConditions.DREAD, MindConditions.UNNERVED)) {
                        // There is no allegiance check on this path: any non-player target loses
                        // Dread and Unnerved, while Daunt is left in place.
                        Conditions.end(target, held.getId(), EndReason.CURED);
                    }
                }

                @Override
                public String amount(double power, double duration) {
                    // The figure shown is the nerve restored, rounded by CommonGlyphs.whole; at
                    // power 1 it shows 20.
                    return CommonGlyphs.whole(MindRules.SOOTHE_NERVE * power);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.leaves("nerve_back", CommonGlyphs.whole(MindRules.SOOTHE_NERVE * power)),
                                    Say.leaves("an_affliction_ends"));
                }
            }).school(School.MIND).tier(Tier.I).cost(5).color(0xFFFFC4D6)
                    .cancels(id("unnerve")).build());

    public static final DeferredHolder<Glyph, Glyph> RALLY =
            GLYPHS.register("rally", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Rally accepts only the caster or an ally. Anyone else just produces a
                    // message to the caster, and the cast stops there.
                    if (target != ctx.caster() && !Allegiance.allied(ctx.caster(), target)) {
                        tell(ctx, "rally.ally_only", target.getName());
                        return;
                    }
                    // Emboldened is always applied at level 1; only its length varies, through
                    // rallyTicks and the goat horn.
                    ctx.condition(target, MindConditions.EMBOLDENED.get(), 1, rallyTicks(ctx.caster(), step.duration()));
                    // Rally clears all three fear conditions, including Daunt, which Soothe
                    // leaves.
                    for (var fear : List.of(MindConditions.DREAD, MindConditions.DAUNT, MindConditions.UNNERVED)) {
                        Conditions.end(target, fear.getId(), EndReason.CURED);
                    }
                    // Only players have nerve to restore: RALLY_NERVE × power, so 5 at power 1.
                    if (target instanceof ServerPlayer player) {
                        Nerve.restore(player, (float) (MindRules.RALLY_NERVE * power), id("rally"),
                                Component.translatable("nerve.melnevex_magic.source.rallied",
                                        ctx.caster().getName()), ctx.origin(player));
                    }
                }

                @Override
                public String amount(double power, double duration) {
                    // Seconds from the base length, e.g. 600 ticks at duration 1 shows 30. The
                    // horn factor that rallyTicks applies is not part of this figure.
                    return CommonGlyphs.whole(MindRules.ticks(MindRules.RALLY_TICKS, duration) / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.condition(MindConditions.EMBOLDENED),
                                    Say.leaves("nerve_back", CommonGlyphs.whole(MindRules.RALLY_NERVE * power)));
                }
            }).school(School.MIND).tier(Tier.I).cost(6).arcana(1).color(0xFFFFB38A)
                    .cancels(id("dread")).build());

    public static final DeferredHolder<Glyph, Glyph> DREAD =
            GLYPHS.register("dread", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Dread needs a server-player caster and never frightens the caster itself.
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) {
                        return;
                    }
                    if (target instanceof ServerPlayer player) {
                        // Player targets need the mind PvP permission from Allegiance; without it
                        // the caster is told pvp_off.
                        if (!Allegiance.mayHarm(caster, player, CoreNerve.MIND_PVP)) {
                            tell(ctx, "pvp_off", target.getName());
                            return;
                        }
                        // Players get Daunt, not Dread. Fear.daunt receives the scaled length and
                        // a callback that applies the condition, and returns a number that is read
                        // below.
                        int lasting = Fear.daunt(player,
                                MindRules.ticks(MindRules.DAUNT_TICKS, step.duration()),
                                ticks -> ctx.condition(player, MindConditions.DAUNT.get(), 1, ticks));
                        // Zero means the player was immune and a negative value means they
                        // resisted; a positive value needs no message.
                        if (lasting == 0) {
                            tell(ctx, "daunt.immune", target.getName());
                        } else if (lasting < 0) {
                            tell(ctx, "resisted", target.getName());
                        }
                        return;
                    }
                    // Charms may forbid frightening this target; the reason is shown to the caster.
                    Component why = Charms.whyNotFear(caster, target, power);
                    // A non-null reason means fear is forbidden. It goes straight to the caster's
                    // overlay unless the cast is quiet, without tell's key prefix.
                    if (why != null) {
                        if (!ctx.quiet()) {
                            caster.sendOverlayMessage(why);
                        }
                        return;
                    }
                    // An empty result means Dread did not take hold, so the caster hears
                    // "resisted" and the mob keeps its current target.
                    if (ctx.condition(target, MindConditions.DREAD.get(), 1,
                            MindRules.ticks(MindRules.DREAD_TICKS, step.duration())).isEmpty()) {
                        tell(ctx, "resisted", target.getName());
                        return;
                    }
                    // A frightened mob stops targeting the caster at once.
                    if (target instanceof Mob mob && mob.getTarget() == caster) {
                        // The target is cleared only when it is the caster, so a mob hunting
                        // someone else keeps that target.
                        mob.setTarget(null);
                    }
                }

                @Override
                public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
                    // Dread's price is DREAD_NERVE, 4 nerve, charged through NervePrice against
                    // this glyph.
                    return NervePrice.prepare(ctx, dreadGlyph(), MindRules.DREAD_NERVE);
                }

                @Override
                public String amount(double power, double duration) {
                    // 160 ticks at duration 1 shows 8 seconds. A duration below 1 still gives 160,
                    // because ticks() raises the multiplier to at least 1.
                    return CommonGlyphs.whole(MindRules.ticks(MindRules.DREAD_TICKS, duration) / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.condition(MindConditions.DREAD),
                                    NervePrice.leaves(MindRules.DREAD_NERVE));
                }
            }).school(School.MIND).tier(Tier.I).cost(5).arcana(2).color(0xFF8E5A7A).build());

    public static final DeferredHolder<Glyph, Glyph> BEGUILE =
            GLYPHS.register("beguile", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Same guard as Dread; every further check and effect lives in Charms.beguile,
                    // which receives the power and the step duration.
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) {
                        return;
                    }
                    Charms.beguile(ctx, caster, target, power, step.duration());
                }

                @Override
                public String amount(double power, double duration) {
                    // Beguiled's base of 600 ticks at duration 1 shows 30 seconds.
                    return CommonGlyphs.whole(MindRules.ticks(MindRules.BEGUILE_TICKS, duration) / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.condition(MindConditions.BEGUILED), Say.leaves("charm_holds"));
                }
            }).school(School.MIND).tier(Tier.II).cost(8).arcana(4).color(School.MIND.accent())
                    .cancels(id("dread")).build());

    public static final DeferredHolder<Glyph, Glyph> UNNERVE =
            GLYPHS.register("unnerve", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) {
                        return;
                    }
                    if (target instanceof ServerPlayer player) {
                        if (!Allegiance.mayHarm(caster, player, CoreNerve.MIND_PVP)) {
                            tell(ctx, "pvp_off", target.getName());
                            return;
                        }
                        // Nerve.attack returns the nerve actually taken. UNNERVE_AMOUNT × power
                        // asks for 12 at power 1.
                        float lost = Nerve.attack(player, (float) (MindRules.UNNERVE_AMOUNT * power),
                                id("unnerve"), ctx.origin(player));
                        // Only an exact zero loss is reported, as "nothing"; any partial loss
                        // stays silent.
                        if (lost == 0f) {
                            tell(ctx, "unnerve.nothing", target.getName());
                        }
                        return;
                    }
                    // Non-players have no nerve: they get the Unnerved condition instead.
                    ctx.condition(target, MindConditions.UNNERVED.get(), 1,
                            MindRules.ticks(MindRules.UNNERVED_TICKS, step.duration()));
                }

                @Override
                public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
                    // Unnerve's price is UNNERVE_NERVE, 3 nerve, paid through NervePrice.
                    return NervePrice.prepare(ctx, unnerveGlyph(), MindRules.UNNERVE_NERVE);
                }

                @Override
                public String amount(double power, double duration) {
                    // Shows the nerve requested, not what Nerve.attack ends up taking.
                    return CommonGlyphs.whole(MindRules.UNNERVE_AMOUNT * power);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.leaves("nerve_lost", CommonGlyphs.whole(MindRules.UNNERVE_AMOUNT * power)),
                                    Say.condition(MindConditions.UNNERVED),
                                    NervePrice.leaves(MindRules.UNNERVE_NERVE));
                }
            }).school(School.MIND).tier(Tier.II).cost(6).arcana(4).color(0xFFA0567E).build());

    public static final DeferredHolder<Glyph, Glyph> COMMAND =
            GLYPHS.register("command", () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Turn the caster's followers on the named target.
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) {
                        return;
                    }
                    // Command.attack returns a count, which goes into the message along with the
                    // target's name.
                    int n = Command.attack(ctx, caster, target, step.duration());
                    tell(ctx, "command.attack", n, target.getName());
                }

                @Override
                public boolean onBlock(CastContext ctx, Spell.Step step, double power,
                                       Targets targets, BlockPos pos) {
                    // With no entity named, send the caster's followers to the chosen block.
                    if (!targets.entities().isEmpty() || !(ctx.caster() instanceof ServerPlayer caster)) {
                        return false;
                    }
                    // moveTo returns a count, which is reported in the command.move message.
                    int n = Command.moveTo(ctx, caster, pos, step.duration());
                    tell(ctx, "command.move", n);
                    return true;
                }

                // A move order names a single block.
                @Override
                public int blockBudget(Spell.Step step, double power) {
                    return 1;
                }

                @Override
                public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
                    // Refuse before the nerve price when there is nothing to command
                    // or no single target or block is named.
                    if (!(ctx.caster() instanceof ServerPlayer caster)) {
                        // Only a server player can hold followers, so any other caster is refused
                        // without a message.
                        return EffectBehaviour.Prepared.REFUSE;
                    }
                    // Self-form spells and area targeting both break the rule that exactly one
                    // thing is named.
                    if (ctx.spell().form() == CommonGlyphs.SELF.get() || targets.area()) {
                        tell(ctx, "command.name_one");
                        return EffectBehaviour.Prepared.REFUSE;
                    }
                    // Command.yours gives the caster's followers; with none there is nothing to
                    // order.
                    if (Command.yours(caster).isEmpty()) {
                        tell(ctx, "command.none");
                        return EffectBehaviour.Prepared.REFUSE;
                    }
                    if (!targets.entities().isEmpty()) {
                        // Every named entity is checked for allegiance, since onEntity
                        // acts on each target.
                        for (LivingEntity named : targets.entities()) {
                            // A single allied name refuses the whole cast, so followers are never
                            // sent at an ally.
                            if (Allegiance.allied(caster, named)) {
                                tell(ctx, "command.ally", named.getName());
                                return EffectBehaviour.Prepared.REFUSE;
                            }
                        }
                    } else if (targets.blocks().isEmpty()) {
                        // With neither an entity nor a block named, there is nothing to point the
                        // followers at.
                        tell(ctx, "command.name_one");
                        return EffectBehaviour.Prepared.REFUSE;
                    }
                    // The 5-nerve price is reached only after every check above has passed.
                    return NervePrice.prepare(ctx, commandGlyph(), MindRules.COMMAND_NERVE);
                }

                @Override
                public String amount(double power, double duration) {
                    // 200 ticks at duration 1 shows 10 seconds.
                    return CommonGlyphs.whole(MindRules.ticks(MindRules.COMMAND_TICKS, duration) / 20.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.condition(MindConditions.COMMANDED),
                                    NervePrice.leaves(MindRules.COMMAND_NERVE));
                }
            }).school(School.MIND).tier(Tier.III).cost(10).arcana(8).color(0xFFE87FB0).build());

    /**
     * Holds only static members and is never instantiated.
     */
    private MindGlyphs() {
    }

    public static void register(IEventBus modBus) {
        // Must run once on the mod bus during setup so every holder above gets filled.
        GLYPHS.register(modBus);
    }

    // === Glyph access =========================================================

    private static Glyph dreadGlyph() {
        // Read when prepare runs and passed to NervePrice as the glyph being paid for;
        // unnerveGlyph and commandGlyph do the same for their glyphs.
        return DREAD.get();
    }

    private static Glyph unnerveGlyph() {
        return UNNERVE.get();
    }

    private static Glyph commandGlyph() {
        return COMMAND.get();
    }

    // === Shared =============================================================

    /** Rally's duration, half again as long with a goat horn in either hand. */
    static int rallyTicks(LivingEntity caster, double duration) {
        // Either hand counts, and holding two horns gives no more than one.
        boolean horn = caster.getItemInHand(InteractionHand.MAIN_HAND).is(Items.GOAT_HORN)
                || caster.getItemInHand(InteractionHand.OFF_HAND).is(Items.GOAT_HORN);
        // For example, at duration 1 the length is 600 ticks, or 600 × 1.5 = 900 ticks (45
        // seconds) with a horn; rounding matters only for fractional durations.
        return (int) Math.round(
                MindRules.ticks(MindRules.RALLY_TICKS, duration) * (horn ? MindRules.HORN_FACTOR : 1.0));
    }

    /** Self counts as an ally. */
    private static boolean ally(CastContext ctx, LivingEntity target) {
        // Used by Soothe; Rally makes the same check inline.
        return target == ctx.caster() || Allegiance.allied(ctx.caster(), target);
    }

    private static void tell(CastContext ctx, String key, Object... args) {
        // A message is sent only when the cast is not quiet and a player is present to receive it;
        // otherwise it is dropped. The key is prefixed with the school's message path.
        if (!ctx.quiet() && ctx.player() != null) {
            ctx.player().sendOverlayMessage(
                    Component.translatable("message.melnevex_magic.mind." + key, args));
        }
    }

    /**
     * Every glyph id and nerve source here shares the melnevex_magic namespace.
     */
    static Identifier id(String path) {
        // Uses the same namespace string as GLYPHS, so id("dread") names the path registered above
        // under that namespace.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
