package com.melnevex.magic.school.witchery;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The witchery glyphs: <i>grow</i> ripens crops like bone meal, <i>hex</i> curses the owner
 * of a fresh taglock until dawn, and <i>unravel</i> breaks a ward or burns a poppet.
 */
public final class WitcheryGlyphs {
    private WitcheryGlyphs() {}

    public static void register(IEventBus modBus) { GLYPHS.register(modBus); }

    /** How long a hex lasts on a target: until local dawn, clamped between one minute and a full day. */
    public static int hexTicks(LivingEntity target) {
        // Dawn is reckoned from the target's own x position, so two targets hexed together can get
        // different lengths.
        long dawn = LocalTime.ticksToDawn(target.level(), target.getX());
        // A non-positive time to dawn counts as a full day; otherwise it is held in 1,200..24,000,
        // so 600 ticks to dawn still gives a one-minute hex.
        return Math.clamp(dawn <= 0 ? 24_000 : dawn, 1_200, 24_000);
    }

    /**
     * Why target can't be hexed by this witch, or null when it can.
     *
     * <p>A witch may not hex herself, nor a player she is allied with or may not harm.</p>
     *
     * @return a short reason, or null when the hex may go ahead
     */
    public static @Nullable Component whyNotHex(ServerPlayer witch, LivingEntity target) {
        if (target == witch) {
            return Component.translatable("message.melnevex_magic.stopped.hex_self");
        }
        // Only players are guarded here; any other living target passes whenever it is not the
        // witch herself.
        if (target instanceof ServerPlayer other
                && (Allegiance.allied(witch, other) || !Allegiance.mayHarm(witch, other))) {
            return Component.translatable("message.melnevex_magic.stopped.hex_player", target.getName());
        }
        return null;
    }

    /**
     * Breaks the first ward boon on the target that no provider keeps up; failing that,
     * burns the best poppet a player carries.
     *
     * @return true when something was broken
     */
    public static boolean unravel(LivingEntity target) {
        // Only the first matching ward is cured per call, and a ward found here returns at once,
        // so a poppet is never burned while an unkept ward boon remains.
        for (Condition condition : Conditions.of(target)) {
            // Boons kept up by a provider are skipped, as curing them would only have them
            // restored.
            if (condition.provider().isPresent()) continue;
            if (condition.polarity() != Polarity.BOON) continue;
            // A kind with no registered entry counts as not a ward.
            if (!ConditionKinds.get(condition.kind())
                    .map(kind -> kind.family() == Family.WARD)
                    .orElse(false)) continue;
            return Conditions.cure(target, condition.kind(),
                    Component.translatable("glyph.melnevex_magic.unravel"));
        }
        // Only players carry poppets, so other targets with no ward yield false.
        if (target instanceof ServerPlayer player) {
            ItemStack poppet = Poppets.best(player, true);
            if (poppet != null) {
                Poppets.burn(player, poppet);
                player.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.unravelled"));
                return true;
            }
        }
        return false;
    }

    public static final DeferredRegister<Glyph> GLYPHS =
            Glyphs.create("melnevex_magic");

    public static final DeferredHolder<Glyph, Glyph> GROW = GLYPHS.register("grow", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // Returning false when the crop cannot grow keeps the block from counting as affected;
            // the bone meal stack is a throwaway made per call.
            if (!BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), ctx.level(), pos)) return false;
            ctx.level().levelEvent(1505, pos, 15);
            return true;
        }

        @Override
        public int blockBudget(Spell.Step step, double power) { return 64; }
    }).school(School.WITCHERY).tier(Tier.I).cost(5).color(0xFF7BF0A0).build());
    public static final DeferredHolder<Glyph, Glyph> HEX = GLYPHS.register("hex", () -> Glyph.effect(new EffectBehaviour() {
        // The caster must hold a fresh taglock in her off hand whose owner is among the
        // targets; the taglock is used up once the cast goes through.
        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            // Only a player can hold a taglock, so any other caster is refused.
            if (!(ctx.caster() instanceof ServerPlayer witch)) return Prepared.REFUSE;
            ItemStack lock = witch.getOffhandItem();
            Token token = Tokens.token(lock);
            // The token is fetched before the freshness check but both are required; a stale or
            // unreadable taglock refuses with the same message.
            if (!Tokens.freshTaglock(lock, ctx.level().getGameTime()) || token == null) {
                if (!ctx.quiet())
                    witch.sendOverlayMessage(Component.translatable("message.melnevex_magic.stopped.hex_taglock"));
                return Prepared.REFUSE;
            }
            // The owner must be among this cast's targets; the first entity with a matching id is
            // the one checked.
            LivingEntity live = targets.entities().stream()
                    .filter(entity -> entity.getUUID().equals(token.owner()))
                    .findFirst().orElse(null);
            if (live == null) {
                if (!ctx.quiet())
                    witch.sendOverlayMessage(Component.translatable("message.melnevex_magic.stopped.hex_not_them", token.name()));
                return Prepared.REFUSE;
            }
            Component why = whyNotHex(witch, live);
            if (why != null) {
                if (!ctx.quiet()) witch.sendOverlayMessage(why);
                return Prepared.REFUSE;
            }
            // The taglock is shrunk only once the cast is carried out, not when it is refused;
            // creative players keep it.
            return Prepared.then(() -> {
                // The hand is read again here rather than reusing the stack from the check, so
                // whatever sits in the off hand then loses one.
                if (!witch.isCreative())
                    witch.getItemInHand(InteractionHand.OFF_HAND).shrink(1);
            });
        }

        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (!(ctx.caster() instanceof ServerPlayer witch)) return;
            // The taglock is read again at hit time so only its owner is hexed, even if other
            // entities are among the targets.
            Token token = Tokens.token(witch.getOffhandItem());
            if (token == null || !token.owner().equals(target.getUUID())) return;
            // Only the taglock's owner is hexed, until dawn.
            ctx.condition(target, WitcheryConditions.HEXED.get(), 1, hexTicks(target));
            ctx.level().sendParticles(ParticleTypes.WITCH, target.getX(), target.getY(0.6), target.getZ(),
                    10, 0.3, 0.4, 0.3, 0.0);
        }

        @Override
        public String amount(double power, double duration) { return ""; }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(WitcheryConditions.HEXED), Say.leaves("needs_taglock"));
        }
    }).school(School.WITCHERY).tier(Tier.II).cost(12).arcana(6).color(0xFF6DB65A).build());
    public static final DeferredHolder<Glyph, Glyph> UNRAVEL = GLYPHS.register("unravel", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Another player's boons only break when the caster is allied with them or may harm them.
            if (target != ctx.caster()
                    && target instanceof ServerPlayer
                    && !Allegiance.allied(ctx.caster(), target)
                    && !Allegiance.mayHarm(ctx.caster(), target)) {
                // The caster may not be a player, so the message is sent only when there is one.
                if (ctx.player() != null && !ctx.quiet())
                    ctx.player().sendOverlayMessage(Component.translatable(
                            "message.melnevex_magic.stopped.unravel_pvp", target.getName()));
                return;
            }
            if (WitcheryGlyphs.unravel(target))
                ctx.level().sendParticles(ParticleTypes.WITCH, target.getX(), target.getY(0.6), target.getZ(),
                        14, 0.3, 0.5, 0.3, 0.02);
        }

        @Override
        public String amount(double power, double duration) {
            return "";
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("unravels"));
        }
    }).school(School.WITCHERY).tier(Tier.III).cost(10).arcana(12).color(0xFF4E8A3E).build());
}
