package com.melnevex.core.bond;

import com.melnevex.core.time.LocalTime;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * Beings called into the world for a while and then unmade: conjured creatures,
 * animated dead, raised corpses.
 *
 * <p>A summon is an ordinary mob bonded to its caster, with a time limit and an order.
 * "For a while" is a TTL, or dawn. Left too long out of its master's reach, it either
 * crumbles or is brought back to its master's side. Game rules cap how many one caster
 * may hold and how many may stand near one spot.
 */
public final class Summons {

	/// The summon's terms on the mob. Defaults to {@link Summon#NONE} and is only saved when set.
	public static final AttachmentType<Summon> ATTACHMENT = AttachmentType
		.builder(() -> Summon.NONE)
		.serialize(Summon.MAP_CODEC, summon -> !summon.none())
		.build();

	/// The cap per caster, so one does not fill the world with summons. Past it, a new
	/// conjuring is refused.
	public static final GameRule<Integer> PER_CASTER = rule(SummonRules.PER_CASTER, 0, 64);

	/// Living summons near one spot, the anti-swarm clamp.
	public static final GameRule<Integer> NEARBY = rule(SummonRules.NEARBY, 0, 256);

	/// Portal cooldown kept on every summon and refreshed each sweep, so it never takes a portal on its own.
	static final int PORTAL_COOLDOWN = 300;

	/// Its terms: the bond it is called in on, how long it lasts, whether dawn ends it, and
	/// what it does when left behind.
	public record Terms(BondKind bond, int ticks, boolean dawn, Summon.Away away) {
		public Terms {
			Objects.requireNonNull(bond);
			Objects.requireNonNull(away);
			// A negative span is clamped to zero, so the summon ends on its first sweep rather
			// than never.
			ticks = Math.max(0, ticks);
		}

		/// Conjured for {@code ticks}; on the summon bond; crumbles if left behind.
		public static Terms lasting(int ticks) {
			return new Terms(BondKinds.SUMMON, ticks, false, Summon.Away.CRUMBLE);
		}

		public static Terms lastingSeconds(int seconds) {
			// Twenty ticks to the second: 30 seconds gives 600 ticks. Large values overflow int
			// before the clamp.
			return lasting(seconds * 20);
		}

		/// Also ends when the sun rises.
		public Terms untilDawn() {
			return new Terms(bond, ticks, true, away);
		}

		/// When left behind, return to its master rather than crumble.
		public Terms returning() {
			return new Terms(bond, ticks, dawn, Summon.Away.RETURN);
		}

		/// The same span on another bond.
		public Terms bond(BondKind kind) {
			return new Terms(kind, ticks, dawn, away);
		}
	}

	/// What a summon came to: the mob, or why it was refused. {@code !ok()} is a refusal,
	/// never an exception.
	public record Result(@Nullable Mob summon, Summon.@Nullable Refusal refusal) {
		public boolean ok() {
			return summon != null;
		}

		public Component message() {
			return refusal == null ? Component.empty() : Component.translatable(refusal.langKey());
		}

		static Result refused(Summon.Refusal refusal) {
			return new Result(null, refusal);
		}
	}

	/// A mob that knows it is a summon: it may adjust its own terms and its own way of leaving.
	public interface Body {
		/// Adjust the terms it was handed. Default keeps them.
		default Summon terms(Summon asked) {
			return asked;
		}

		/// How it leaves the world when it ends. Default is a puff of smoke.
		default void leave(ServerLevel level, Summon.End why) {
			// The cast assumes only entities implement Body.
			poof(level, (Entity) this);
		}
	}

	/// Maps a dead body's type to the form it rises as.
	@FunctionalInterface
	public interface Forms {
		/// What {@code body} rises as, or {@code null}.
		@Nullable
		EntityType<? extends Mob> raised(EntityType<?> body);
	}

	/// Bookkeeping for a live summon, kept in this process beside its attachment.
	static final class Tracked {
		final Mob mob;
		/// Ticks to dawn at the last sweep, or -1 if not yet observed.
		long lastToDawn = -1;
		/// How long it has been out of its master's reach, as counted by {@link SummonRules#away}.
		int away;

		Tracked(Mob mob) {
			this.mob = mob;
		}
	}

	/// Every summon alive in this server process, by UUID.
	private static final Map<UUID, Tracked> LIVE = new LinkedHashMap<>();

	/**
	 * The default policy raises nothing, so the animator has no forms until one is installed.
	 */
	private static volatile Forms forms = body -> null;

	/// Set while we teleport a summon across dimensions ourselves.
	private static boolean returning;

	private Summons() {
	}

	/// Conjure a registered mob at a spot on the given bond. On refusal nothing is spawned.
	public static Result summon(Entity caster, Identifier type, ServerLevel level, Vec3 pos, Terms terms) {
		Optional<EntityType<?>> found = BuiltInRegistries.ENTITY_TYPE.getOptional(type);
		return found.isEmpty() ? Result.refused(Summon.Refusal.NOT_A_MOB)
			: summon(caster, found.get(), level, pos, terms, null);
	}

	public static Result summon(Entity caster, EntityType<?> type, ServerLevel level, Vec3 pos, Terms terms) {
		return summon(caster, type, level, pos, terms, null);
	}

	/// Conjure {@code type} at {@code pos}, facing the way the caster faces.
	///
	/// {@code prepare} sees the mob after it is bonded and given its terms, and before it
	/// enters the level.
	public static Result summon(Entity caster, EntityType<?> type, ServerLevel level, Vec3 pos, Terms terms, @Nullable Consumer<Mob> prepare) {
		// Checked first, so a wrong bond is refused before any cap is counted or any mob made.
		if (!terms.bond().summon())
			return Result.refused(Summon.Refusal.NOT_A_SUMMON_BOND);

		var refusal = check(caster, level, pos);
		if (refusal != null)
			return Result.refused(refusal);

		Entity made = type.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (!(made instanceof Mob mob)) {
			// A non-mob entity made by the type is discarded, never left half-built.
			if (made != null)
				made.discard();
			return Result.refused(Summon.Refusal.NOT_A_MOB);
		}

		mob.snapTo(pos.x, pos.y, pos.z, caster.getYRot(), 0);
		mob.setYHeadRot(caster.getYRot());
		mob.setYBodyRot(caster.getYRot());

		// Tested after the pose is set, since the collision box depends on its position.
		if (!level.noCollision(mob))
			return Result.refused(Summon.Refusal.BLOCKED);

		mob.setPersistenceRequired();
		mob.setCanPickUpLoot(false);
		mob.setPortalCooldown(PORTAL_COOLDOWN);

		// Bound before the terms are stamped; a cancelled bind returns with no attachment written
		// and nothing added to the level.
		if (!Bonds.bind(mob, caster, terms.bond()))
			return Result.refused(Summon.Refusal.CANCELLED);

		// Stamped before it enters, so the join already sees its terms and tracks it.
		long now = level.getGameTime();
		Summon summon = new Summon(now, SummonRules.ends(now, terms.ticks()), terms.dawn(), terms.away(), Summon.Order.FOLLOW);
		if (mob instanceof Body body)
			summon = body.terms(summon);
		mob.setData(ATTACHMENT, summon);

		if (prepare != null)
			prepare.accept(mob);

		// A refused add after binding leaves the mob out of the level and out of the live set.
		if (!level.addFreshEntity(mob))
			return Result.refused(Summon.Refusal.CANCELLED);

		// Seed the dawn watch, so a dawn summon is judged from the moment it was called.
		Tracked tracked = LIVE.get(mob.getUUID());
		// The join tracked it only if the add fired it; without seeding, the first sweep would
		// have no previous reading to compare against dawn.
		if (tracked != null && summon.untilDawn())
			tracked.lastToDawn = LocalTime.ticksToDawn(level, mob.getX());

		NeoForge.EVENT_BUS.post(new SummonEvent.Summoned(mob, caster.getUUID()));
		return new Result(mob, null);
	}

	/// The caps, for the caster to read before spending anything. Nothing consumed,
	/// nothing promised.
	public static Summon.@Nullable Refusal check(Entity caster, ServerLevel level, Vec3 pos) {
		// A summon cannot be called onto unloaded ground.
		if (!level.isLoaded(BlockPos.containing(pos)))
			return Summon.Refusal.UNLOADED;
		// Both caps count only live, unremoved summons; a mob awaiting its sweep does not hold a
		// slot.
		return SummonRules.caps(count(caster.getUUID()), level.getGameRules().get(PER_CASTER),
			countNear(level, pos), level.getGameRules().get(NEARBY));
	}

	// ================================
	// --- READ: What it is, for them
	// ================================

	/// Is this a summon, and what are its terms? It never creates the attachment on a read,
	/// so asking about a bystander leaves it untouched.
	public static Optional<Summon> of(Entity entity) {
		Summon summon = entity.getExistingDataOrNull(ATTACHMENT);
		return summon == null || summon.none() ? Optional.empty() : Optional.of(summon);
	}

	public static boolean summoned(Entity entity) {
		return of(entity).isPresent();
	}

	/// What it was told to do, or {@link Summon.Order#FOLLOW} for anything that is not a summon.
	public static Summon.Order order(Entity entity) {
		return of(entity).map(Summon::order).orElse(Summon.Order.FOLLOW);
	}

	/// Every live summon bound to this caster. Built from the live set rather than tracked
	/// a second way.
	public static List<Mob> summonsOf(UUID caster) {
		List<Mob> out = new ArrayList<>();
		for (Tracked t : LIVE.values())
			// A dead summon counts for nothing, even before its entry is swept.
			if (counts(t) && Bonds.master(t.mob).map(caster::equals).orElse(false))
				out.add(t.mob);
		return out;
	}

	public static int count(UUID caster) {
		return summonsOf(caster).size();
	}

	/// Living summons within the anti-swarm radius (48 blocks) of a spot here.
	public static int countNear(ServerLevel level, Vec3 pos) {
		// 2304 is 48 squared, compared against squared distance to avoid a square root.
		double r2 = 2304.0;
		int n = 0;
		for (Tracked t : LIVE.values())
			if (counts(t) && t.mob.level() == level && t.mob.distanceToSqr(pos) <= r2)
				n++;
		return n;
	}

	/// A tracked mob may already be dead or removed before its entry is swept.
	private static boolean counts(Tracked t) {
		return !t.mob.isRemoved() && t.mob.isAlive();
	}

	// ================================
	// --- WRITE: What they did, to it
	// ================================

	/// Give a summon an order. An attack order is refused when its target is gone, dead,
	/// or may not be targeted.
	public static boolean command(Entity summon, Summon.Order order) {
		if (!(summon instanceof Mob mob) || !(mob.level() instanceof ServerLevel))
			return false;

		Optional<Summon> terms = of(mob);
		if (terms.isEmpty())
			return false;

		Summon.Order before = terms.get().order();
		switch (order.kind()) {
			case ATTACK -> {
				// Gone is gone: nobody to aim it at, nothing written.
				var target = ((ServerLevel) mob.level()).getEntity(order.target().orElseThrow());
				if (!(target instanceof LivingEntity living) || !living.isAlive() || !Allegiance.mayTarget(mob, living))
					return false;

				mob.setData(ATTACHMENT, terms.get().withOrder(order));
				mob.setTarget(living);
			}
			case STAY, FOLLOW -> {
				// Standing down takes effect at once.
				mob.setData(ATTACHMENT, terms.get().withOrder(order));
				// Only a target set by an attack order is dropped; a target the mob picked itself
				// while following stays.
				if (before.kind() == Summon.Order.Kind.ATTACK)
					mob.setTarget(null);
				mob.getNavigation().stop();
			}
		}

		return true;
	}

	/// Hold it for another span, counted from now, on the same terms.
	public static boolean renew(Entity summon, int ticks) {
		Optional<Summon> terms = of(summon);
		if (terms.isEmpty() || summon.level().isClientSide())
			return false;

		// Counted from now, not from the old end: renewing with 100 ticks at game time 5000 ends
		// at 5100 whatever was left.
		summon.setData(ATTACHMENT, terms.get().withEnds(SummonRules.ends(summon.level().getGameTime(), ticks)));
		return true;
	}

	/// Send it back to nothing.
	public static boolean dismiss(Entity summon) {
		return end(summon, Summon.End.DISMISSED);
	}

	/// End it for the given reason: untracked, announced, and removed from the world, by its
	/// {@linkplain Body#leave own way out} if it has one.
	///
	/// {@link Summon.End#SETTLED} takes a different road: the summoning is lifted and the mob
	/// stays in the world.
	public static boolean end(Entity summon, Summon.End why) {
		if (summon.level().isClientSide() || of(summon).isEmpty())
			return false;

		if (why == Summon.End.SETTLED)
			return settle(summon);

		finish(summon, why, true);
		return true;
	}

	/// Lift the summoning: the terms go, the mob stays.
	public static boolean settle(Entity summon) {
		if (summon.level().isClientSide() || of(summon).isEmpty())
			return false;

		UUID caster = Bonds.master(summon).orElse(null);
		// Untracked before the data goes, so no sweep meets a tracked mob with no terms.
		untrack(summon);
		summon.removeData(ATTACHMENT);
		NeoForge.EVENT_BUS.post(new SummonEvent.Ended(summon, caster, Summon.End.SETTLED));
		return true;
	}

	// ================================
	// --- THE ANIMATOR: Raised forms
	// ================================

	/// Install the policy for what raised bodies rise as.
	public static void installForms(Forms installed) {
		forms = Objects.requireNonNull(installed);
	}

	/// What a raised body of this type rises as, or {@code null}.
	public static @Nullable EntityType<? extends Mob> raisedForm(EntityType<?> body) {
		return forms.raised(body);
	}

	/// May the animator take this body? Not players, named mobs, summons or bosses.
	public static boolean mayRaise(Entity dead) {
		// The isSummon test is separate from the bond check below, which lets through only bodies
		// whose bond is of a summon kind.
		if (dead instanceof Player || dead.hasCustomName() || Bonds.isSummon(dead))
			return false;
		// A body held by any other kind of bond is not ours to take.
		if (Bonds.of(dead).map(bond -> !bond.bondKind().summon()).orElse(false))
			return false;
		return !dead.is(Tags.EntityTypes.BOSSES);
	}

	// ================================
	// --- WIRES: Driven by the events
	// ================================

	/// On joining a level. Vetoes a summon loaded from disk; tracks a fresh one.
	static boolean joined(Entity entity, boolean fromDisk) {
		if (!(entity instanceof Mob mob) || of(mob).isEmpty())
			return true;

		// A summon saved to disk is vetoed on load: summons never outlive the session that made
		// them.
		if (fromDisk)
			return false;

		LIVE.put(mob.getUUID(), new Tracked(mob));
		return true;
	}

	static void left(Entity entity) {
		Tracked t = LIVE.get(entity.getUUID());
		// An entry held by a different object under the same UUID is left to that object.
		if (t == null || t.mob != entity)
			return;

		Entity.RemovalReason reason = entity.getRemovalReason();
		// A portal crossing swaps the mob and re-fires the join: the thing has not gone anywhere.
		if (reason == Entity.RemovalReason.CHANGED_DIMENSION) {
			// Dropped now so the clone, a new object with the same UUID, is tracked afresh by its
			// own join.
			LIVE.remove(entity.getUUID()); // The clone's own join re-tracks it.
			return;
		}

		Summon.End why = switch (reason) {
			case KILLED -> Summon.End.DIED;
			case UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER -> Summon.End.LEFT_BEHIND;
			// Any other or missing removal reason counts as simply gone.
			case null, default -> Summon.End.GONE;
		};

		// Not removed here: the entity is already leaving the level.
		finish(entity, why, false);
	}

	/// A tracked summon died.
	static void died(Entity entity) {
		Tracked t = LIVE.get(entity.getUUID());
		if (t != null && t.mob == entity)
			finish(entity, Summon.End.DIED, false);
	}

	/// Their master went, so their summons are gone too.
	static void loggedOut(UUID caster) {
		// Copied because finish removes entries from the live map while iterating.
		for (Tracked t : List.copyOf(LIVE.values()))
			if (Bonds.master(t.mob).map(caster::equals).orElse(false))
				finish(t.mob, Summon.End.CASTER_LEFT, true);
	}

	/// One sweep every ten ticks.
	static void tick(MinecraftServer server) {
		// Game ticks divisible by ten only, so away is advanced by 10 per sweep.
		if (LIVE.isEmpty() || server.getTickCount() % SummonRules.CHECK_EVERY != 0)
			return;

		for (Tracked t : List.copyOf(LIVE.values()))
			check(t);
	}

	/// Forget every tracked summon.
	static void clear() {
		LIVE.clear();
	}

	static boolean returning() {
		return returning;
	}

	private static void check(Tracked t) {
		Mob mob = t.mob;

		if (mob.isRemoved()) {
			// The two-argument remove drops only this entry, never a replacement under the same
			// id.
			LIVE.remove(mob.getUUID(), t);
			return;
		}
		// A dead but unremoved mob stays tracked until its removal is seen.
		if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level))
			return;

		Summon summon = mob.getExistingDataOrNull(ATTACHMENT);
		if (summon == null || summon.none()) {
			LIVE.remove(mob.getUUID(), t);
			return;
		}

		// Keep it from taking a portal on its own.
		mob.setPortalCooldown(PORTAL_COOLDOWN);

		// Its bond is gone, so the summon ends with it.
		if (Bonds.tie(mob) == Bonds.Tie.ORPHANED) {
			finish(mob, Summon.End.ORPHANED, true);
			return;
		}

		// Checked before dawn and distance, so an expired summon ends as EXPIRED even if it is
		// also left behind.
		if (level.getGameTime() >= summon.ends()) {
			finish(mob, Summon.End.EXPIRED, true);
			return;
		}

		if (summon.untilDawn()) {
			long toDawn = LocalTime.ticksToDawn(level, mob.getX());
			// Compares the previous reading to the new one, so the sweep that crosses dawn is
			// noticed once; the -1 start means no prior reading.
			boolean dawn = SummonRules.passedDawn(t.lastToDawn, toDawn);
			t.lastToDawn = toDawn;
			if (dawn) {
				finish(mob, Summon.End.DAWN, true);
				return;
			}
		}

		Summon.Order order = summon.order();
		if (order.kind() == Summon.Order.Kind.ATTACK) {
			// A target that is gone or may no longer be attacked turns the order back into follow.
			Entity target = level.getEntity(order.target().orElseThrow());
			if (!(target instanceof LivingEntity living) || !living.isAlive() || !Allegiance.mayTarget(mob, living)) {
				mob.setData(ATTACHMENT, summon.withOrder(Summon.Order.FOLLOW));
				// Cleared only if the mob still aims at the old target, so a target chosen since
				// is kept.
				if (mob.getTarget() == target)
					mob.setTarget(null);
			} else if (mob.getTarget() != living)
				mob.setTarget(living);
		}

		// A summon told to stay is never left behind.
		if (order.kind() == Summon.Order.Kind.STAY) {
			t.away = 0;
			return;
		}

		Entity master = Bonds.masterEntity(mob);
		// A master offline, in another level or beyond the leash counts as far.
		boolean far = master == null || master.level() != level || SummonRules.beyondLeash(mob.distanceToSqr(master));
		t.away = SummonRules.away(t.away, far, SummonRules.CHECK_EVERY);
		if (!SummonRules.leftBehind(t.away))
			return;

		// Left behind: a returning summon is brought back to its master, anything else ends.
		if (summon.away() == Summon.Away.RETURN && master != null && bringBack(mob, master)) {
			// Reset after a return so it gets the full grace period again before the next check.
			t.away = 0;
			return;
		}

		finish(mob, Summon.End.LEFT_BEHIND, true);
	}

	/// Put it back beside its master, in the master's level if need be.
	private static boolean bringBack(Mob mob, Entity master) {
		if (!(master.level() instanceof ServerLevel there))
			return false;

		BlockPos around = master.blockPosition();
		boolean flies = mob.getNavigation() instanceof FlyingPathNavigation;

		// Each group of spots in turn, in random order within a group.
		for (List<Vec3i> height : SummonRules.RETURN_SPOTS) {
			List<Vec3i> order = new ArrayList<>(height);
			Util.shuffle(order, mob.getRandom());
			for (Vec3i offset : order)
				if (tryReturn(mob, there, around.offset(offset), flies))
					return true;
		}
		return false;
	}

	private static boolean tryReturn(Mob mob, ServerLevel there, BlockPos spot, boolean flies) {
		if (!there.isLoaded(spot))
			return false;

		AABB box = mob.getDimensions(mob.getPose()).makeBoundingBox(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
		// A spot under fluid is refused even when the box is free.
		if (!there.noCollision(mob, box) || !there.getFluidState(spot).isEmpty())
			return false;

		// Walkers need a sturdy top face below; fliers may be placed in mid-air.
		if (!flies && !there.getBlockState(spot.below()).isFaceSturdy(there, spot.below(), Direction.UP))
			return false;

		if (there == mob.level()) {
			// Same level: just move it.
			mob.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, mob.getYRot(), mob.getXRot());
			mob.getNavigation().stop();
			return true;
		}

		// Another dimension is a real crossing: flagged so its removal is not read as an end.
		returning = true;
		try {
			return mob.teleport(new TeleportTransition(there, Vec3.atBottomCenterOf(spot), Vec3.ZERO, mob.getYRot(), mob.getXRot(), TeleportTransition.DO_NOTHING)) != null;
		} finally {
			returning = false;
		}
	}

	/// One ending, announced only while it is still tracked, so it is announced once.
	private static void finish(Entity summon, Summon.End why, boolean remove) {
		// Untracking first makes the Ended event fire at most once, whichever of death, removal or
		// sweep comes first.
		boolean tracked = untrack(summon);
		if (tracked)
			NeoForge.EVENT_BUS.post(new SummonEvent.Ended(summon, Bonds.master(summon).orElse(null), why));

		// Effects play only in a server level, yet the mob is discarded either way.
		if (remove && !summon.isRemoved()) {
			if (summon.level() instanceof ServerLevel level) {
				if (summon instanceof Body body)
					body.leave(level, why);
				else
					poof(level, summon);
			}
			summon.discard();
		}
	}

	/// Drop it from the live set only if it is still ours: a substitute under the same id is
	/// somebody else's bookkeeping.
	private static boolean untrack(Entity summon) {
		Tracked t = LIVE.get(summon.getUUID());
		if (t == null || t.mob != summon)
			return false;

		LIVE.remove(summon.getUUID());
		return true;
	}

	/// A puff of smoke where it stood.
	public static void poof(ServerLevel level, Entity entity) {
		level.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(), 12, entity.getBbWidth() / 2, entity.getBbHeight() / 3, entity.getBbWidth() / 2, 0.02);
	}

	private static GameRule<Integer> rule(int value, int min, int max) {
		return new GameRule<>(GameRuleCategory.MOBS, GameRuleType.INT, IntegerArgumentType.integer(min, max),
			GameRuleTypeVisitor::visitInteger, Codec.intRange(min, max), i -> i, value, FeatureFlagSet.of());
	}
}
