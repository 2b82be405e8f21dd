/*
 * Declares five electric glyphs in a deferred register. Each holder builds a Glyph from an
 * anonymous EffectBehaviour, which supplies its entity or block effect, the tuft quote and the
 * amount text. register(modBus) must run at mod setup for the holders to resolve. Charge and shock
 * share the CHARGED condition: charge sets it, and shock charges an uncharged body but stuns a
 * charged one. Ground clears both conditions, and charge and ground cancel each other by id.
 * Lodestone relies on the iron and ironClad checks at the end.
 */
package com.melnevex.magic.school.electric;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * Electric: charge moved and sold. Charge sells tuft as power into what it touches (see
 * {@link Exchange}) or charges a body; shock hurts and stuns the charged; ground earths a charge;
 * lodestone pulls iron and the caster together; call lightning brings down a storm's bolt.
 */
public final class ElectricGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Tuft a charge sells per point of power. */
    public static final double CHARGE_TUFT = 2.0;
    /** Shock damage per point of power. */
    public static final float SHOCK_DAMAGE = 3.0f;
    /** Ticks of charge per unit of duration. */
    public static final int CHARGE_TICKS = 200;
    /**
     * Ticks of stun per unit of duration, scaled by step.duration() in shock; for example,
     * duration 1.5 gives 60 ticks.
     */
    public static final int STUN_TICKS = 40;
    /** Tuft for a bolt called down. */
    public static final double LIGHTNING_TUFT = 12.0;

    public static final DeferredHolder<Glyph, Glyph> CHARGE = GLYPHS.register("charge", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // The caster is never charged by their own spell. Charge lasts round(200 * duration)
            // ticks, so duration 0.75 gives 150.
            if (target == ctx.caster()) return;
            ctx.condition(target, ElectricContent.CHARGED.get(), 1, (int) Math.round(CHARGE_TICKS * step.duration()));
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // Selling needs a player, because the exchange is made for one. Blocks are looked up
            // on the face the cast hit.
            if (!(ctx.caster() instanceof ServerPlayer player)) return false;
            EnergyHandler handler = ctx.level().getCapability(Capabilities.Energy.BLOCK, pos, targets.face());
            if (handler == null) return false;
            // Sells CHARGE_TUFT * power tuft; for example, power 1.5 offers 3.0 tuft. The sparks
            // show once a handler is found, but the block only counts as affected when some joules
            // were actually sold.
            Exchange.Result sold = Exchange.sell(player, handler, CHARGE_TUFT * power, ctx.ledger());
            ctx.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    8, 0.3, 0.3, 0.3, 0.1);
            return sold.joules() > 0;
        }
        // One block per step at most, whatever the power.
        @Override public int blockBudget(Spell.Step step, double power) { return 1; }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.perTarget(CHARGE_TUFT * power, Say.work("charge", Say.n(Exchange.JOULES_PER_TUFT / 1000.0)))
                    .leaves(Say.condition(ElectricContent.CHARGED), Say.condition(ElectricContent.STATIC));
        }
        @Override public String amount(double power, double duration) { return Say.n(CHARGE_TUFT * power); }
    }).school(School.ELECTRIC).tier(Tier.I).cost(3).color(0xFFFFE14D).cancels(id("ground")).build());

    public static final DeferredHolder<Glyph, Glyph> SHOCK = GLYPHS.register("shock", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Charged is read before the damage is dealt, so the branch below follows the body's
            // state at the moment of the shock.
            boolean charged = Conditions.has(target, ElectricContent.CHARGED.getId());
            // Damage is SHOCK_DAMAGE * power from the lightning damage source; for example, power
            // 2 deals 6.
            target.hurtServer(ctx.level(), ctx.level().damageSources().lightningBolt(), (float) (SHOCK_DAMAGE * power));
            if (charged) {
                // A second shock on a charged body discharges it: it is stunned.
                Conditions.end(target, ElectricContent.CHARGED.getId(), EndReason.REMOVED);
                ctx.condition(target, ElectricContent.STUNNED.get(), 1, (int) Math.round(STUN_TICKS * step.duration()));
            } else {
                // An uncharged target is left charged, so a second shock within the charge's time
                // stuns it.
                ctx.condition(target, ElectricContent.CHARGED.get(), 1, (int) Math.round(CHARGE_TICKS * step.duration()));
            }
            ctx.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY(0.5), target.getZ(),
                    16, 0.3, 0.5, 0.3, 0.2);
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(SHOCK_DAMAGE * power); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(ElectricContent.CHARGED), Say.condition(ElectricContent.STUNNED));
        }
        @Override public boolean harmful() { return true; }
    }).school(School.ELECTRIC).tier(Tier.I).cost(6).arcana(2).color(0xFFFFF07A).build());

    public static final DeferredHolder<Glyph, Glyph> GROUND = GLYPHS.register("ground", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Ground cures both charged and stunned, then grants grounded. A player's static is
            // reset to zero as well.
            Conditions.end(target, ElectricContent.CHARGED.getId(), EndReason.CURED);
            Conditions.end(target, ElectricContent.STUNNED.getId(), EndReason.CURED);
            ctx.condition(target, ElectricContent.GROUNDED.get(), 1, CommonGlyphs.ticks(step));
            if (target instanceof ServerPlayer player) Exchange.setStatic(player, 0.0);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(ElectricContent.GROUNDED));
        }
        // The shown amount is 4 * duration, independent of power.
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(4 * duration); }
    }).school(School.ELECTRIC).tier(Tier.I).cost(2).color(0xFFB87333).cancels(id("charge")).build());

    public static final DeferredHolder<Glyph, Glyph> LODESTONE = GLYPHS.register("lodestone", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Only other entities wearing or holding iron are pulled; anything else is ignored.
            if (target == ctx.caster() || !ironClad(target)) return;
            Vec3 toward = ctx.caster().position().subtract(target.position()).normalize();
            // Pulls the target toward the caster at 0.8 * power horizontally with a fixed 0.2
            // lift. A target 3 blocks east of the caster at power 1 gets x -0.8.
            target.push(toward.x * 0.8 * power, 0.2, toward.z * 0.8 * power);
            // Flags the velocity so the push is sent to clients.
            target.syncVelocity = true;
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // A block that is not iron is refused and uses none of the block budget.
            if (!iron(ctx.level().getBlockState(pos))) return false;
            // The iron does not move: the caster is drawn to it.
            LivingEntity caster = ctx.caster();
            Vec3 toward = Vec3.atCenterOf(pos).subtract(caster.position()).normalize();
            // The lift is 0.2 plus half the upward part of the direction, and downward parts are
            // ignored. Iron straight overhead gives 0.7; iron below gives 0.2.
            caster.push(toward.x * 0.8 * power, 0.2 + Math.max(0, toward.y) * 0.5, toward.z * 0.8 * power);
            caster.syncVelocity = true;
            return true;
        }
        @Override public int blockBudget(Spell.Step step, double power) { return 1; }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("pulled"));
        }
        @Override public String amount(double power, double duration) { return Say.n(power); }
    }).school(School.ELECTRIC).tier(Tier.II).cost(4).arcana(4).color(0xFF9AA3AD).build());

    public static final DeferredHolder<Glyph, Glyph> CALL_LIGHTNING = GLYPHS.register("call_lightning", () -> Glyph.effect(new EffectBehaviour() {
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            BlockPos at = BlockPos.containing(targets.point());
            // Refuses without thunder or open sky above the target block. The message is sent only
            // to a player and only when the cast is not quiet.
            if (!ctx.level().isThundering() || !ctx.level().canSeeSky(at.above())) {
                if (!ctx.quiet() && ctx.player() != null) {
                    ctx.player().sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                            "message.melnevex_magic.stopped.no_storm"));
                }
                return Prepared.REFUSE;
            }
            // prepare only checks; the bolt is spawned in the returned action.
            return Prepared.then(() -> {
                LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(ctx.level(), EntitySpawnReason.TRIGGERED);
                // create may return null, in which case no bolt appears.
                if (bolt == null) return;
                bolt.snapTo(targets.point());
                // A player caster is set as the bolt's cause.
                if (ctx.caster() instanceof ServerPlayer player) bolt.setCause(player);
                ctx.level().addFreshEntity(bolt);
            });
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // The quote is a flat 12 tuft, while the shown amount still scales as 5 * power.
            return Quote.work(LIGHTNING_TUFT, Say.work("lightning")).leaves(Say.leaves("lightning"));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(5 * power); }
        @Override public boolean harmful() { return true; }
    }).school(School.ELECTRIC).tier(Tier.III).cost(12).arcana(10).color(0xFFE8F4FF).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /** Iron enough to pull on. */
    static boolean iron(BlockState state) {
        // The blocks lodestone pulls toward: iron blocks and ores, iron fixtures, anvils,
        // cauldrons and lodestones. Other states are ignored.
        return state.is(Blocks.IRON_BLOCK) || state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)
                || state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.IRON_BARS) || state.is(Blocks.IRON_DOOR)
                || state.is(Blocks.IRON_TRAPDOOR) || state.is(Blocks.ANVIL) || state.is(Blocks.CAULDRON)
                || state.is(Blocks.LODESTONE);
    }

    /** Wearing or holding iron. */
    static boolean ironClad(LivingEntity e) {
        // Checks every equipment slot for an item whose registry path starts with "iron_", in any
        // namespace. An iron_sword in the main hand counts; an empty slot never does.
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            var stack = e.getItemBySlot(slot);
            if (!stack.isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
                    .getPath().startsWith("iron_")) return true;
        }
        return false;
    }

    /**
     * Builds ids in this mod's namespace, used here for the cancels links.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private ElectricGlyphs() {}
}
