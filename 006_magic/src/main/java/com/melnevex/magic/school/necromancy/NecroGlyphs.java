package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.magic.Tuft;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Necromancy's glyphs: four effects built on the ledger and {@link Summons}. */
public final class NecroGlyphs {

    /** How long a raised servant lasts, in seconds; it also crumbles at dawn. */
    public static final int HOLD_SECONDS = 180;

    /** How close to the target point a direct cast finds its remain. */
    public static final double REACH = 2.5;

    /** The Tuft each raised body costs. */
    public static final double RAISE_PER_BODY = 10.0;

    /** The Tuft to renew each held servant. */
    public static final double HOLD_PER_SERVANT = 4.0;

    /** The extra Tuft a body raised from grave dust costs. */
    public static final double DUST_EXTRA = 6.0;

    /** How far a summon may be from its master and still obey an order. */
    public static final double ORDER_REACH = 32.0;

    /** How close the caster must stand to a place's remains to ask them anything. */
    public static final double ASK_REACH = 4.0;

    /** How long the deathmark lasts, in seconds at duration 1.0. */
    public static final double DRAIN_SECONDS = 6.0;

    /** The Tuft each ruptured remain costs. */
    public static final double RUPTURE_PER_REMAIN = 4.0;

    /** The harm a ruptured remain deals, in half-hearts at power 1.0. */
    public static final double RUPTURE_DAMAGE = 6.0;

    /** The reach of a rupture's burst, in blocks. */
    public static final double RUPTURE_RADIUS = 3.0;

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    public static final DeferredHolder<Glyph, Glyph> ASK = GLYPHS.register("ask_the_dead", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            var answers = ask(ctx, targets.point());
            if (answers.isEmpty()) return refuse(ctx, "ask.none", CommonGlyphs.whole(60));
            return Prepared.then(() -> {
                var player = ctx.player();
                if (player != null) for (var a : answers) player.sendSystemMessage(a);
                ctx.level().sendParticles(ParticleTypes.SOUL,
                    targets.point().x, targets.point().y + 0.5, targets.point().z,
                    8, 0.3, 0.3, 0.3, 0.02);
            });
        }

        @Override
        public String amount(double power, double duration) {
            return CommonGlyphs.whole(4);
        }
    })
        .school(School.NECROMANCY)
        .tier(Tier.I)
        .cost(5)
        .color(0xFF9FD8DA)
        .build());

    public static final DeferredHolder<Glyph, Glyph> RAISE = GLYPHS.register("raise", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            var plan = RaisePlan.of(ctx, targets);
            if (plan.empty()) return refuse(ctx, "raise.none", CommonGlyphs.whole(60));
            return Prepared.then(() -> plan.run(ctx));
        }

        @Override
        public String amount(double power, double duration) {
            return CommonGlyphs.whole(HOLD_SECONDS);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.perTarget(RAISE_PER_BODY, Say.work("raise",
                    CommonGlyphs.whole(RAISE_PER_BODY), CommonGlyphs.whole(HOLD_PER_SERVANT)))
                .leaves(Say.condition(NecroContent.RAISED));
        }
    })
        .school(School.NECROMANCY)
        .tier(Tier.I)
        .cost(2)
        .arcana(2)
        .color(0xFF4CC3C8)
        .build());

    public static final DeferredHolder<Glyph, Glyph> DRAIN = GLYPHS.register("drain", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (!mayHurt(ctx.caster(), target)) return;
            var applied = ctx.condition(target, NecroContent.DEATHMARKED.get(), stage(power),
                ticks(DRAIN_SECONDS, step));
            if (applied.isEmpty()) return;
            ctx.level().sendParticles(ParticleTypes.SCULK_SOUL,
                target.getX(), target.getY(0.6), target.getZ(),
                6, 0.3, 0.4, 0.3, 0.02);
        }

        @Override
        public String amount(double power, double duration) {
            return CommonGlyphs.whole(DRAIN_SECONDS * duration);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(NecroContent.DEATHMARKED));
        }
    })
        .school(School.NECROMANCY)
        .tier(Tier.II)
        .cost(7)
        .arcana(5)
        .color(0xFF2E8A8E)
        .cancels(common("heal"))
        .build());

    public static final DeferredHolder<Glyph, Glyph> RUPTURE = GLYPHS.register("rupture", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            var remains = inReach(ctx, targets);
            if (remains.isEmpty()) return refuse(ctx, "rupture.none", CommonGlyphs.whole(60));
            return Prepared.then(() -> rupture(ctx, remains));
        }

        @Override
        public String amount(double power, double duration) {
            return CommonGlyphs.whole(RUPTURE_DAMAGE * power);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.perTarget(RUPTURE_PER_REMAIN, Say.work("rupture",
                    CommonGlyphs.whole(RUPTURE_PER_REMAIN)))
                .leaves(Say.leaves("rupture", CommonGlyphs.whole(RUPTURE_RADIUS)));
        }
    })
        .school(School.NECROMANCY)
        .tier(Tier.III)
        .cost(4)
        .arcana(8)
        .color(0xFFB8E6E0)
        .build());

    /**
     * What Raise will do, worked out once before anything is paid: servants to hold, a foe to
     * order against, remains to raise, or a spot to raise from grave dust.
     */
    record RaisePlan(List<Mob> holds, @Nullable LivingEntity foe,
                     List<Remains.Remain> remains, @Nullable Vec3 dust) {

        static RaisePlan of(CastContext ctx, Targets targets) {
            var caster = ctx.caster();
            var holds = new ArrayList<Mob>();
            for (var e : targets.entities())
                if (e instanceof Mob m && ownServant(caster, m)) holds.add(m);

            // An area cast never orders or raises from dust; it holds servants and raises every
            // remain near the point.
            if (targets.area()) return new RaisePlan(holds, null, inReach(ctx, targets), null);

            var hit = targets.entities().isEmpty() ? null : targets.entities().getFirst();
            // The caster is never its own foe, so a self hit falls through to the remains and dust
            // branch.
            if (hit == caster) hit = null;
            if (hit != null) {
                // A creature hit directly becomes the foe, unless it is the caster's own summon
                // or the caster has no summons to order.
                var mine = Summons.summoned(hit) && Bonds.boundTo(hit, caster);
                // A hit with no summons to order yields no foe, so the plan may be empty and the
                // cast refused.
                LivingEntity foe = !mine && !Summons.summonsOf(caster.getUUID()).isEmpty() ? hit : null;
                return new RaisePlan(holds, foe, List.of(), null);
            }
            var remains = inReach(ctx, targets);
            Vec3 dust = null;
            // Dust is only looked for when no remain is in reach, so a remain always wins over the
            // dust.
            if (remains.isEmpty() && ctx.player() != null && hasDust(ctx.player()))
                dust = spot(ctx, targets);
            return new RaisePlan(holds, null, remains, dust);
        }

        boolean empty() {
            return holds.isEmpty() && foe == null && remains.isEmpty() && dust == null;
        }

        void run(CastContext ctx) {
            // Servants are held before anything is raised, so a short ledger stops renewals first
            // and then raises nothing at all.
            for (var servant : holds) {
                if (!ctx.ledger().pay(School.NECROMANCY, HOLD_PER_SERVANT)) {
                    Say.stop(ctx, "hold", CommonGlyphs.whole(HOLD_PER_SERVANT));
                    return;
                }
                hold(ctx, servant);
            }
            if (foe != null) order(ctx, foe);
            // The first failed raise ends the run, so later remains and the dust are left
            // untouched.
            for (var remain : remains)
                if (!raise(ctx, remain.body(), remain.pos(), remain, RAISE_PER_BODY)) return;
            // The dust is taken only after its skeleton rises, and never from a creative player.
            if (dust != null && ctx.player() != null
                && raise(ctx, EntityTypes.SKELETON, dust, null, RAISE_PER_BODY + DUST_EXTRA)
                && !ctx.player().isCreative()) {
                takeDust(ctx.player());
            }
        }
    }

    /** Only the caster's own summons that carry the raised bond. */
    static boolean ownServant(LivingEntity caster, Mob mob) {
        // The raised bond kind keeps other schools' summons from being renewed by Raise.
        return Summons.summoned(mob)
            && Bonds.boundTo(mob, caster)
            && Bonds.of(mob).map(b -> b.kind().equals(NecroContent.RAISED_BOND.id())).orElse(false);
    }

    /** The single raise routine — checks, the Tuft, the summon, its mark and the sound of it.
     *  Pass the {@link Remains.Remain} when it came from a grave, so it is spent only when the
     *  body rises; a failed summon gives the Tuft back. */
    static boolean raise(CastContext ctx, EntityType<?> body, Vec3 at,
                         Remains.@Nullable Remain remain, double price) {
        var level = ctx.level();
        var caster = ctx.caster();
        var form = Summons.raisedForm(body);
        if (form == null) {
            Say.stop(ctx, "raise_form", body.getDescription());
            // A body with no raised form is skipped with a message but counts as done, so the
            // remaining raises still go on.
            return true;
        }
        // Room and the summon check come before paying, so a refusal costs nothing.
        if (caster instanceof ServerPlayer owner && !Command.room(owner, form)) {
            ctx.ledger().stop(Command.full(owner, form));
            return false;
        }
        var refusal = Summons.check(caster, level, at);
        if (refusal != null) {
            ctx.ledger().stop(Component.translatable(refusal.langKey()));
            return false;
        }
        if (!ctx.ledger().pay(School.NECROMANCY, price)) {
            Say.stop(ctx, "raise", CommonGlyphs.whole(price));
            return false;
        }
        var summoned = Summons.summon(caster, form, level, at,
            Summons.Terms.lastingSeconds(HOLD_SECONDS).untilDawn().bond(NecroContent.RAISED_BOND));
        if (summoned.ok() && summoned.summon() != null) {
            // The remain is spent only once the body has risen; a failed summon leaves it for
            // another try.
            if (remain != null) Remains.spend(level, remain);
            var servant = summoned.summon();
            // 3600 ticks is 180 seconds at 20 ticks a second, matching HOLD_SECONDS.
            ctx.condition(servant, NecroContent.RAISED.get(), 1, 3600);
            level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                at.x, at.y + 0.3, at.z, 24, 0.4, 0.2, 0.4, 0.05);
            level.playSound(null, BlockPos.containing(at),
                SoundEvents.BONE_BLOCK_PLACE, SoundSource.HOSTILE, 0.9f, 0.7f);
            return true;
        }
        // Only a player gets the Tuft back after a failed summon.
        if (ctx.player() != null) Tuft.restore(ctx.player(), (float) price);
        ctx.ledger().stop(summoned.message());
        return false;
    }

    /** Renew a held servant's summon and its raised mark. */
    static void hold(CastContext ctx, Mob servant) {
        // 3600 ticks renews the same 180 seconds a fresh raise gets.
        Summons.renew(servant, 3600);
        ctx.condition(servant, NecroContent.RAISED.get(), 1, 3600);
        ctx.level().sendParticles(ParticleTypes.SOUL,
            servant.getX(), servant.getY(0.8), servant.getZ(), 6, 0.2, 0.3, 0.2, 0.01);
    }

    /** Order every summon of the caster's within reach to attack the foe; returns how many obeyed. */
    static int order(CastContext ctx, LivingEntity foe) {
        int n = 0;
        for (var summon : Summons.summonsOf(ctx.caster().getUUID())) {
            // Summons in another level are skipped before the distance check, which only compares
            // positions.
            if (summon.level() != ctx.level()) continue;
            // Squared distance against 32 × 32 = 1024 avoids a square root.
            if (summon.distanceToSqr(ctx.caster()) > ORDER_REACH * ORDER_REACH) continue;
            if (Summons.command(summon, Summon.Order.attack(foe))) n++;
        }
        // When none obeyed, the cast is stopped with a message naming the foe.
        if (n == 0) Say.stop(ctx, "order_none", foe.getName());
        else if (!ctx.quiet() && ctx.player() != null) {
            ctx.player().sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.necromancy.ordered", n, foe.getName()));
        }
        return n;
    }

    /** Where to raise from dust: in front of the block hit, or else at the caster's feet. */
    static Vec3 spot(CastContext ctx, Targets targets) {
        // A cast that targets the caster itself raises at its feet even when a block was hit.
        if (!targets.blocks().isEmpty() && !targets.entities().contains(ctx.caster()))
            return Vec3.atBottomCenterOf(targets.front(targets.blocks().getFirst()));
        return ctx.caster().position();
    }

    /**
     * Creative players always count as having dust, though none is taken from them.
     */
    static boolean hasDust(ServerPlayer player) {
        return player.isCreative() || player.getInventory().countItem(NecroContent.GRAVE_DUST.get()) > 0;
    }

    static void takeDust(ServerPlayer player) {
        var inv = player.getInventory();
        // Only one dust is taken, from the first slot that holds it.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(NecroContent.GRAVE_DUST.get())) {
                inv.getItem(i).shrink(1);
                return;
            }
        }
    }

    /** Spend each remain in reach, paying for each, and burst it to hurt what stands around it. */
    static void rupture(CastContext ctx, List<Remains.Remain> remains) {
        var level = ctx.level();
        var caster = ctx.caster();
        // The step's own power times the spell power; with no Rupture step the step factor is 1.0,
        // e.g. power 1.5 gives 6 × 1.5 = 9 harm.
        var own = ctx.spellPower() * ctx.spell().steps().stream()
            .filter(s -> s.effect() == RUPTURE.get())
            .mapToDouble(Spell.Step::power).findFirst().orElse(1.0);
        for (var remain : remains) {
            // Each remain is paid for before it is spent; once the ledger runs dry the rest are
            // left as they are.
            if (!ctx.ledger().pay(School.NECROMANCY, RUPTURE_PER_REMAIN)) {
                Say.stop(ctx, "rupture", CommonGlyphs.whole(RUPTURE_PER_REMAIN));
                return;
            }
            // A remain that can no longer be spent still costs its Tuft but deals no harm.
            if (!Remains.spend(level, remain)) continue;
            var at = remain.pos();
            // The box is a cube of side 6; the filter trims it to a sphere of radius 3.
            for (var e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(RUPTURE_RADIUS),
                    c -> c.isAlive() && c.position().distanceTo(at) <= RUPTURE_RADIUS)) {
                if (mayHurt(caster, e))
                    e.hurtServer(level, ctx.magicDamage(), (float) (RUPTURE_DAMAGE * own));
            }
            level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                at.x, at.y + 0.4, at.z, 40, 0.6, 0.4, 0.6, 0.2);
            level.sendParticles(ParticleTypes.POOF,
                at.x, at.y + 0.4, at.z, 8, 0.4, 0.3, 0.4, 0.05);
            level.playSound(null, BlockPos.containing(at),
                SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
        }
    }

    /** Whether the caster may harm the target: never itself or an ally. */
    public static boolean mayHurt(LivingEntity caster, LivingEntity target) {
        // The caster is excluded explicitly, whatever Allegiance says.
        return target != caster && !Allegiance.allied(caster, target) && Allegiance.mayHarm(caster, target);
    }

    /** What the nearest remain and the caster's or allies' last deaths near here can tell. */
    static List<Component> ask(CastContext ctx, Vec3 at) {
        var out = new ArrayList<Component>();
        var level = ctx.level();
        long now = level.getGameTime();
        Remains.nearest(level, at, ASK_REACH).ifPresent(r -> out.add(Component.translatable(
            "message.melnevex_magic.necromancy.ask.remain", r.name(), ago(now - r.died()), r.how())));
        // Without a player only the nearest remain is told; death records are read only for
        // players.
        if (ctx.player() == null) return out;
        for (var p : level.getServer().getPlayerList().getPlayers()) {
            // Only the caster and its allies' deaths are told.
            if (p != ctx.player() && !Allegiance.allied(ctx.player(), p)) continue;
            var death = p.getData(NecroContent.LAST_DEATH);
            // A death in another dimension is skipped even if its coordinates lie within reach.
            if (death.none() || death.where().dimension() != level.dimension()) continue;
            if (Vec3.atBottomCenterOf(death.where().pos()).distanceTo(at) > ASK_REACH) continue;
            out.add(Component.translatable(
                p == ctx.player()
                    ? "message.melnevex_magic.necromancy.ask.yours"
                    : "message.melnevex_magic.necromancy.ask.teammate",
                p.getName(), ago(now - death.when()), death.how()));
        }
        return out;
    }

    static Component ago(long ticks) {
        // A negative age clamps to zero; e.g. 90000 ticks is 4500 s, shown as 1.3 hours.
        long s = Math.max(0, ticks / 20);
        if (s < 60) return Component.translatable(
            "message.melnevex_magic.necromancy.ago.seconds", s);
        if (s < 3600) return Component.translatable(
            "message.melnevex_magic.necromancy.ago.minutes", s / 60);
        return Component.translatable(
            "message.melnevex_magic.necromancy.ago.hours", String.format(Locale.ROOT, "%.1f", s / 3600.0));
    }

    /** One remain under a direct hit, every remain around when the cast is an area. */
    static List<Remains.Remain> inReach(CastContext ctx, Targets targets) {
        // An area's radius grows with the spell's reach; e.g. reach 2 gives 5 blocks.
        if (targets.area())
            return Remains.near(ctx.level(), targets.point(), 3 + ctx.spell().reach());
        return Remains.nearest(ctx.level(), targets.point(), REACH).map(List::of).orElse(List.of());
    }

    /** Refuse the cast, telling the player why unless the cast is quiet. */
    static EffectBehaviour.Prepared refuse(CastContext ctx, String key, Object... args) {
        // A quiet cast is refused without any message.
        if (!ctx.quiet() && ctx.player() != null)
            ctx.player().sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.necromancy." + key, args));
        return EffectBehaviour.Prepared.REFUSE;
    }

    /** Stage 2 from power 1.5 on, stage 1 below. */
    static int stage(double power) {
        // Power 1.5 exactly already counts as stage 2.
        return power >= 1.5 ? 2 : 1;
    }

    static int ticks(double seconds, Spell.Step step) {
        // e.g. 6 seconds at duration 1.5 is 6 × 20 × 1.5 = 180 ticks.
        return (int) Math.round(seconds * 20.0 * step.duration());
    }

    private static Identifier common(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private NecroGlyphs() {}

    /** Register the glyphs on the mod bus. */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }
}
