package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;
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
import com.melnevex.magic.school.necromancy.Command;
import com.melnevex.magic.school.necromancy.NecroGlyphs;
import com.melnevex.magic.spell.Spell;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Xenomancy's glyphs: Call, Bind and Banish. */
public final class XenoGlyphs {

	/**
	 * Call, Bind and Banish all go through this register; register(IEventBus) attaches it.
	 */
	public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

	/** Seconds a called being stays per duration factor. */
	public static final int CALL_SECONDS = 30;
	/** Seconds a bound tool lasts per duration factor. */
	public static final int BIND_SECONDS = 60;
	/** Arcana per seal tier that banishing another's pact-bound being costs. */
	public static final double BANISH_PER_TIER = 10.0;

	/** How far Bind looks for the aimed block. */
	public static final double BIND_REACH = 5.0;

	/**
	 * CALL - brings a being for the step's duration, by the seal the caster carries. It appears beside a struck being,
	 * in front of a struck block, or beside the caster, and attacks the struck being if there is one.
	 */
	public static final DeferredHolder<Glyph, Glyph> CALL = GLYPHS.register("call",
			() -> Glyph.effect(new EffectBehaviour() {

				@Override
				public Prepared prepare(CastContext ctx, Targets targets) {
					// Only a server-side player can call, since the seal, room and summon checks
					// need one.
					if (!(ctx.caster() instanceof ServerPlayer player)) return Prepared.REFUSE;
					// Needs the seal in the inventory, except in creative: the first seal carried
					// names the being, and with none the Emberkin's is asked for.
					Inventory inv = player.getInventory();
					Seal seal = IntStream.range(0, inv.getContainerSize()).mapToObj(i -> Seals.byItem(inv.getItem(i)))
							.filter(Objects::nonNull).findFirst().orElse(Seals.EMBERKIN);
					// Counts matching seal items across the inventory; one is enough and none is
					// consumed here.
					if (!player.isCreative() && Pacts.count(player.getInventory(), s -> s.is(seal.item().get())) < 1)
						return refuse(ctx, "call.no_seal", Component.translatable(seal.item().get().getDescriptionId()));
					Optional<EntityType<?>> type = seal.type();
					if (type.isEmpty()) return refuse(ctx, "call.no_being", Component.translatable(seal.langKey()));
					// Refused when the caster has no room for another being of this kind.
					if (!Command.room(player, type.get())) {
						// Quiet casts refuse without a message, like refuse().
						if (!ctx.quiet()) player.sendOverlayMessage(Command.full(player, type.get()));
						return Prepared.REFUSE;
					}
					// Found before the summon rules are checked, because those rules depend on the
					// spot.
					Vec3 spot = spot(ctx, targets, type.get());
					if (spot == null) return refuse(ctx, "call.no_room");
					// Refused where summoning isn't allowed, before anything is spent.
					Summon.Refusal refusal = Summons.check(player, ctx.level(), spot);
					if (refusal != null) {
						if (!ctx.quiet()) player.sendOverlayMessage(Component.translatable(refusal.langKey()));
						return Prepared.REFUSE;
					}
					// A struck being other than the caster becomes the called being's foe.
					LivingEntity foe = !targets.area() && !targets.entities().isEmpty() ? targets.entities().getFirst() : null;
					if (foe == player) foe = null;
					// Effectively final copy of foe, so the deferred lambda can capture it.
					LivingEntity target = foe;
					// Everything up to here only checks; the summon itself happens when the
					// prepared step runs.
					return Prepared.then(() -> call(ctx, type.get(), spot, target));
				}

				@Override
				public String amount(double power, double duration) {
					// Shows seconds: a duration factor of 1.5 reads as 45.
					return CommonGlyphs.whole(CALL_SECONDS * duration);
				}

				@Override
				public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
					return Quote.none().leaves(Say.leaves("called", CommonGlyphs.whole(CALL_SECONDS * step.duration())));
				}
			}).school(School.XENOMANCY).tier(Tier.I).cost(10).arcana(2).color(0xFFD8D03A).build());

	/** BIND - gives the caster a bound tool fitting the aimed block, for the step's duration. */
	public static final DeferredHolder<Glyph, Glyph> BIND = GLYPHS.register("bind",
			() -> Glyph.effect(new EffectBehaviour() {

				@Override
				public Prepared prepare(CastContext ctx, Targets targets) {
					if (!(ctx.caster() instanceof ServerPlayer player)) return Prepared.REFUSE;
					// The bound tool needs a free hand.
					if (BoundTools.freeHand(player) == null) return refuse(ctx, "bind.hands_full");
					// Seconds to ticks at 20 per second: a factor of 0.5 gives 60 × 20 × 0.5 = 600
					// ticks.
					int ticks = (int) Math.round(BIND_SECONDS * 20.0 * duration(ctx, BIND.get()));
					return Prepared.then(() -> {
						// Particles and sound play only when a tool was actually given.
						if (BoundTools.give(player, BoundTools.forBlock(BoundTools.aimed(player, BIND_REACH)), ticks)) {
							ctx.level().sendParticles(ParticleTypes.LARGE_SMOKE,
									player.getX(), player.getY(0.6), player.getZ(), 8, 0.3, 0.3, 0.3, 0.01);
							ctx.level().playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
									SoundSource.PLAYERS, 0.5F, 1.6F);
						}
					});
				}

				@Override
				public String amount(double power, double duration) {
					return CommonGlyphs.whole(BIND_SECONDS * duration);
				}
			}).school(School.XENOMANCY).tier(Tier.II).cost(8).arcana(5).color(0xFFB8A92A).build());

	/**
	 * BANISH - takes bound tools from a player and sends beings {@linkplain #fromTheFold from the Fold} back. Sending
	 * another's pact-bound being costs {@link #BANISH_PER_TIER} per seal tier.
	 */
	public static final DeferredHolder<Glyph, Glyph> BANISH = GLYPHS.register("banish",
			() -> Glyph.effect(new EffectBehaviour() {

				@Override
				public Prepared prepare(CastContext ctx, Targets targets) {
					// Area casts always go ahead; each entity is filtered later in banish().
					if (targets.area()) return Prepared.GO;
					// Only a player or a being from the Fold can be banished.
					LivingEntity hit = targets.entities().isEmpty() ? null : targets.entities().getFirst();
					// Players pass here even if they hold no bound tools; banish() then does
					// nothing for them.
					if (hit instanceof Player || hit instanceof Mob m && fromTheFold(m)) return Prepared.GO;
					return refuse(ctx, "banish.nothing");
				}

				@Override
				public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
					banish(ctx, target);
				}

				@Override
				public String amount(double power, double duration) {
					// Shows the price per tier, not the price of any particular being.
					return CommonGlyphs.whole(BANISH_PER_TIER);
				}
			}).school(School.XENOMANCY).tier(Tier.III).cost(10).arcana(10).color(0xFFF0E68C).build());

	public static void register(IEventBus modBus) {
		GLYPHS.register(modBus);
	}

	/** Summons the called being at {@code at} for the step's duration and sets it on {@code foe} if there is one. */
	static void call(CastContext ctx, EntityType<?> type, Vec3 at, @Nullable LivingEntity foe) {
		// E.g. a duration factor of 2 gives 30 × 20 × 2 = 1200 ticks.
		int ticks = (int) Math.round(CALL_SECONDS * 20.0 * duration(ctx, XenoGlyphs.CALL.get()));
		Summons.Result r = Summons.summon(ctx.caster(), type, ctx.level(), at,
				Summons.Terms.lasting(ticks).returning().bond(XenoContent.CALLED_BOND));
		// A failed summon stops the cast with the summon's own message; nothing else is done.
		if (!r.ok() || r.summon() == null) {
			ctx.ledger().stop(r.message());
			return;
		}
		Mob being = r.summon();
		ctx.level().sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, 16, 0.3, 0.5, 0.3, 0.02);
		ctx.level().playSound(null, BlockPos.containing(at),
				SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7F, 0.8F);
		// The foe may have died between prepare and now, so it is checked again.
		if (foe != null && foe.isAlive()) Summons.command(being, Summon.Order.attack(foe));
	}

	/**
	 * Where a called being appears: near a struck being, else in front of a struck block if it fits there, else near
	 * the caster; null when there is no room.
	 */
	static @Nullable Vec3 spot(CastContext ctx, Targets targets, EntityType<?> type) {
		ServerLevel level = ctx.level();
		// A struck being other than the caster wins; if there is no room near it, the result is
		// null with no fallback.
		if (!targets.area() && !targets.entities().isEmpty() && targets.entities().getFirst() != ctx.caster())
			return Pacts.near(level, targets.entities().getFirst(), type).orElse(null);
		// A block hit only counts when the caster isn't among the struck entities.
		if (!targets.area() && !targets.blocks().isEmpty() && !targets.entities().contains(ctx.caster())) {
			Vec3 front = Vec3.atBottomCenterOf(targets.front(targets.blocks().getFirst()));
			// The front spot is used only if the being's whole box fits there; otherwise it falls
			// back to the caster.
			if (level.noCollision(type.getDimensions().makeBoundingBox(front))) return front;
		}
		// Otherwise near the caster.
		return Pacts.near(level, ctx.caster(), type).orElse(null);
	}

	/**
	 * Whether Xenomancy answers for this being: it is tagged {@link XenoContent#FROM_THE_FOLD}, is
	 * {@linkplain Unbound unbound}, or carries a pact or called bond.
	 */
	public static boolean fromTheFold(Mob mob) {
		// The tag and unbound checks come first, so tagged beings count even with no bond.
		if (mob.is(XenoContent.FROM_THE_FOLD) || Unbound.is(mob)) return true;
		return Bonds.of(mob).map(b -> b.kind().equals(XenoContent.PACT_BOND.id())
				|| b.kind().equals(XenoContent.CALLED_BOND.id())).orElse(false);
	}

	/**
	 * Banishes one target. A player loses their bound tools if the caster may hurt them (or is them). An unbound being
	 * is sent back; an unsummoned one is sent back only when it has no bond. The caster's own summons are released or
	 * dismissed; another's are dismissed if the caster may hurt them, paying for a pact-bound one.
	 */
	static void banish(CastContext ctx, LivingEntity target) {
		LivingEntity caster = ctx.caster();
		if (target instanceof Player p) {
			// Particles show only when at least one tool was taken.
			if ((p == caster || NecroGlyphs.mayHurt(caster, p)) && BoundTools.takeAll(p) > 0)
				ctx.level().sendParticles(ParticleTypes.SMOKE, p.getX(), p.getY(0.6), p.getZ(), 8, 0.3, 0.3, 0.3, 0.01);
			return;
		}
		// Anything that isn't a mob from the Fold is skipped silently, since area casts reach
		// every entity.
		if (!(target instanceof Mob mob) || !fromTheFold(mob)) return;
		if (Unbound.is(mob)) {
			Unbound.sendBack(mob);
			return;
		}
		// Unsummoned beings never cost arcana and are never dismissed.
		if (!Summons.summoned(mob)) {
			// A bonded being that wasn't summoned belongs to someone and stays.
			if (Bonds.of(mob).isPresent()) Say.stop(ctx, "banish_belongs", mob.getName());
			else Unbound.sendBack(mob);
			return;
		}
		// The caster's own beings skip the hurt check and never cost arcana.
		if (Bonds.boundTo(mob, caster)) {
			// The caster's own being: released from the pact if possible, else dismissed.
			if (caster instanceof ServerPlayer player && Pacts.release(player, mob)) return;
			Summons.dismiss(mob);
			return;
		}
		// Beings the caster may not hurt stay, with a message, before any price is asked.
		if (!NecroGlyphs.mayHurt(caster, mob)) {
			Say.stop(ctx, "banish_ally", mob.getName());
			return;
		}
		// Another's pact-bound being costs arcana by its seal's tier.
		boolean pact = Bonds.of(mob).map(b -> b.kind().equals(XenoContent.PACT_BOND.id())).orElse(false);
		if (pact) {
			Seal seal = Seals.byBeing(mob.getType());
			// E.g. a tier 3 seal costs 30; a being with no known seal is priced as tier 1, so 10.
			double price = BANISH_PER_TIER * (seal == null ? 1 : seal.tier());
			// A failed payment stops the cast and the being stays.
			if (!ctx.ledger().pay(School.XENOMANCY, price)) {
				Say.stop(ctx, "banish", CommonGlyphs.whole(price));
				return;
			}
		}
		Summons.dismiss(mob);
	}

	/** The duration factor of the spell's step with {@code effect}, or 1 when there is none. */
	static double duration(CastContext ctx, Glyph effect) {
		// Uses the first step with this effect; a spell without one counts as factor 1.
		return ctx.spell().steps().stream()
				.filter(s -> s.effect() == effect)
				.mapToDouble(Spell.Step::duration)
				.findFirst().orElse(1.0);
	}

	/** Refuses the cast, telling the player why unless the cast is quiet. */
	static EffectBehaviour.Prepared refuse(CastContext ctx, String key, Object... args) {
		// Key has the form message.melnevex_magic.xenomancy.<key>.
		if (!ctx.quiet() && ctx.player() != null)
			ctx.player().sendOverlayMessage(
					Component.translatable("message." + "melnevex_magic" + "." + XenoContent.SCHOOL.getPath() + "." + key, args));
		return EffectBehaviour.Prepared.REFUSE;
	}

	private XenoGlyphs() {}

}
