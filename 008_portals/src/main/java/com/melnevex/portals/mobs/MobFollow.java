package com.melnevex.portals.mobs;

import com.melnevex.portals.crossing.PortalRules;
import com.melnevex.portals.mixin.mobs.SchoolingFishLeaderAccess;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Lets mobs follow through a linked portal whatever they were chasing, their owner or their
 * school leader, and restores that relation once they arrive on the other side.
 */
public final class MobFollow {

	/** How long a trail is kept, in ticks. */
	public static final int MEMORY_TICKS = 400;
	/**
	 * How far from the aperture a trail may still start, measured to the aperture itself rather
	 * than to its centre.
	 */
	public static final double FOLLOW_REACH = 32.0;

	/**
	 * Not read anywhere here.
	 */
	public static final int MAX_PATH_NODES = 64;

	/** Most trails started by one crossing. */
	public static final int PER_CROSSING = 16;
	/** Most trails kept at once. */
	public static final int MAX_TRAILS = 256;
	/** Ticks within which a travel must be confirmed by a portal crossing. */
	static final int PENDING_TICKS = 2;
	/** How long an arrival waits for the entity to exist in the far dimension. */
	static final int ARRIVAL_TICKS = 20;
	/** Path failures after which a trail is dropped. */
	static final int MAX_PATH_FAILURES = 3;

	/**
	 * Why a mob is following, and therefore what is restored on arrival: targets are retargeted,
	 * fish regain their leader, owners need nothing.
	 */
	public enum Reason {
		TARGET, OWNER, LEADER
	}

	/**
	 * A single instance for the server; its maps are unsynchronised and are used only from server
	 * events.
	 */
	private static final MobFollow SERVER = new MobFollow();

	public static MobFollow server() {
		return SERVER;
	}

	/**
	 * Insertion-ordered, so iteration visits trails in the order they were started.
	 */
	private final Map<UUID, Trail> trails = new LinkedHashMap<>();
	private final Map<UUID, Arrival> arrivals = new LinkedHashMap<>();

	/**
	 * Travels awaiting confirmation by a portal crossing. Keyed by traveller, so a later travel
	 * replaces an earlier one. Travels that are not portal crossings are pruned by {@link #tick}.
	 */
	private final Map<UUID, Pending> pending = new HashMap<>();

	private final Stats stats = new Stats();

	/** Counters of crossings, trails and arrivals. */
	public static final class Stats {
		public long crossings;
		public long unconfirmed;
		public long trailsStarted;
		public long arrivals;
		public long trailsExpired;
	}

	/** A mob walking toward the doorway its leader went through. */
	public static final class Trail {
		final Mob mob;
		final UUID leader;
		final Reason reason;
		final DoorwayLink link;
		final long expires;
		DoorwayFollowGoal goal;
		int failures;

		Trail(Mob mob, UUID leader, Reason reason, DoorwayLink link, long expires) {
			this.mob = mob;
			this.leader = leader;
			this.reason = reason;
			this.link = link;
			this.expires = expires;
		}

		public Reason reason() {
			return reason;
		}

		public UUID leader() {
			return leader;
		}

		public DoorwayLink link() {
			return link;
		}

		Vec3d step() {
			PortalFrame near = link.near().frame();
			boolean walker = DoorwaySight.walks(mob);
			// Past 0.3 blocks on the positive side of the near frame, the mob counts as having
			// crossed and aims through the aperture instead of at its front.
			boolean crossed = near.signedDistance(DoorwaySight.centre(mob)) > 0.3;
			return crossed
					? DoorwayGeometry.throughPoint(near, walker)
					: DoorwayGeometry.frontPoint(near, walker);
		}
	}

	record Arrival(UUID mob, UUID leader, Reason reason, ResourceKey<Level> dimension, long expires) {}

	/**
	 * A travel waiting to be confirmed by a portal crossing, with the traveller's own arrival and
	 * the followers found at departure.
	 */
	record Pending(UUID traveller, ResourceKey<Level> from, ResourceKey<Level> to, long tick, @Nullable Arrival arrival, List<Follower> followers) {
		boolean confirmedBy(ResourceKey<Level> source, ResourceKey<Level> target, long now) {
			// Confirmation needs a matching from/to pair within PENDING_TICKS of the travel. A
			// travel at tick 100 is confirmed by a crossing at ticks 100 to 102.
			return !source.equals(target)
					&& from.equals(source) && to.equals(target)
					&& now >= tick && now - tick <= PENDING_TICKS;
		}

		boolean expired(long now) {
			return now - tick > PENDING_TICKS;
		}
	}

	record Follower(Mob mob, Reason reason) {}

	// --- discovery ------------------------------------------------------------------

	/**
	 * A living entity is about to change dimension: if it stands by a doorway to that dimension,
	 * note its followers until the crossing confirms the travel.
	 */
	public void onTravel(ServerLevel from, Entity traveller, ResourceKey<Level> to, long tick) {
		// Only living entities changing to a different dimension can lead.
		if (!(traveller instanceof LivingEntity leader) || to.equals(from.dimension())) {
			return;
		}
		UUID id = traveller.getUUID();
		// A travel that is not by a doorway into the target dimension also cancels any earlier
		// pending travel by the same entity.
		if (!leadsTo(MobDoorways.of(from.getServer()).near(from.dimension(), traveller.getX(), traveller.getZ()), to)) {
			pending.remove(id);
			return;
		}
		// A mob on a trail gets its arrival from the trail instead.
		Arrival arrival = traveller instanceof Mob mob && !trails.containsKey(id) ? arrivalOf(mob, to, tick) : null;
		pending.put(id, new Pending(id, from.dimension(), to, tick, arrival, followersOf(from, leader)));
	}

	/** Whether any of the links leads into the given dimension. */
	static boolean leadsTo(DoorwayLink[] links, ResourceKey<Level> to) {
		for (DoorwayLink link : links) {
			if (link.far().dimension().equals(to)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Someone crossed a doorway. If it confirms a pending travel, the traveller's own trail ends,
	 * its arrival is scheduled, and its followers start trails.
	 */
	public void onCrossed(Entity traveller, PortalEndpoint source, PortalEndpoint target, long tick) {
		if (source.dimension().equals(target.dimension())) {
			return;
		}
		UUID id = traveller.getUUID();
		// The pending entry is removed even when the crossing does not confirm it, so one crossing
		// is checked against at most one travel.
		Pending departure = pending.remove(id);
		if (departure == null || !departure.confirmedBy(source.dimension(), target.dimension(), tick)) {
			return;
		}
		stats.crossings++;
		Trail finished = trails.remove(id);
		if (finished != null) {
			removeGoal(finished);
			// An arrival is scheduled only when the crossing leads to the trail's far dimension; a
			// crossing elsewhere just ends the trail.
			if (finished.link.far().dimension().equals(target.dimension())) {
				arrivals.put(id, new Arrival(id, finished.leader, finished.reason,
						target.dimension(), tick + ARRIVAL_TICKS));
			}
		} else if (departure.arrival() != null) {
			arrivals.put(id, departure.arrival());
		}
		// Followers trail the doorway the leader actually crossed, not the one found at departure.
		startTrails(departure, DoorwayLink.between(source, target), tick);
	}

	private static @Nullable Arrival arrivalOf(Mob mob, ResourceKey<Level> to, long tick) {
		LivingEntity target = mob.getTarget();
		// A target counts only if it is already in the destination dimension, since the restore
		// looks it up there.
		if (target != null && target.isAlive() && target.level().dimension().equals(to)) {
			return new Arrival(mob.getUUID(), target.getUUID(), Reason.TARGET, to, tick + ARRIVAL_TICKS);
		}
		if (mob instanceof AbstractSchoolingFish fish) {
			var leader = ((SchoolingFishLeaderAccess) fish).melnevex$leader();
			if (leader != null && leader.isAlive() && leader.level().dimension().equals(to)) {
				return new Arrival(mob.getUUID(), leader.getUUID(), Reason.LEADER, to, tick + ARRIVAL_TICKS);
			}
		}
		return null;
	}

	private List<Follower> followersOf(ServerLevel from, LivingEntity leader) {
		// Followers are not gathered once the trail cap is reached; startTrails checks the cap
		// again at crossing time.
		if (trails.size() >= MAX_TRAILS) {
			return List.of();
		}
		// The search reaches FOLLOW_REACH horizontally and 16 blocks vertically around the
		// leader's block.
		AABB around = new AABB(leader.blockPosition()).inflate(FOLLOW_REACH, 16.0, FOLLOW_REACH);
		List<Follower> found = new ArrayList<>();
		for (Mob mob : from.getEntitiesOfClass(Mob.class, around, other -> other != leader && other.isAlive())) {
			Reason reason = relation(mob, leader);
			if (reason == null || !mayFollow(mob, reason)) {
				continue;
			}
			found.add(new Follower(mob, reason));
		}
		return found;
	}

	private void startTrails(Pending travel, DoorwayLink link, long tick) {
		if (travel.followers().isEmpty() || trails.size() >= MAX_TRAILS) {
			return;
		}
		PortalFrame door = link.near().frame();
		List<Candidate> found = new ArrayList<>();
		for (Follower follower : travel.followers()) {
			Mob mob = follower.mob();
			// Followers are checked again at crossing time because they may have died, been
			// removed or changed dimension since departure.
			if (mob.isRemoved() || !mob.isAlive() || !mob.level().dimension().equals(travel.from())) {
				continue;
			}
			double distance = DoorwayGeometry.apertureDistance(door, DoorwaySight.centre(mob));
			if (distance <= FOLLOW_REACH) {
				found.add(new Candidate(mob, follower.reason(), distance));
			}
		}
		// Nearest followers first.
		found.sort(Comparator.comparingDouble(Candidate::distance));
		int started = 0;
		for (Candidate candidate : found) {
			if (started >= PER_CROSSING || trails.size() >= MAX_TRAILS) {
				break;
			}
			// A mob already trailing is retargeted to this leader and counts against PER_CROSSING.
			Trail previous = trails.put(candidate.mob().getUUID(),
					new Trail(candidate.mob(), travel.traveller(), candidate.reason(), link, tick + MEMORY_TICKS));
			if (previous != null) {
				// The replaced trail's goal must not keep running.
				removeGoal(previous);
			}
			started++;
			stats.trailsStarted++;
		}
	}

	private record Candidate(Mob mob, Reason reason, double distance) {}

	/**
	 * What links a mob to a leader, if anything.
	 */
	static @Nullable Reason relation(Mob mob, LivingEntity leader) {
		// The order sets the precedence: a mob targeting the leader follows as TARGET even if it
		// is also its pet.
		if (mob.getTarget() == leader) {
			return Reason.TARGET;
		}
		if (mob instanceof TamableAnimal pet && pet.isTame() && pet.isOwnedBy(leader)) {
			return Reason.OWNER;
		}
		if (mob.getBrain().isMemoryValue(MemoryModuleType.LIKED_PLAYER, leader.getUUID())) {
			// Mobs that remember a liked player, such as allays.
			return Reason.OWNER;
		}
		if (mob instanceof AbstractSchoolingFish fish
				&& ((SchoolingFishLeaderAccess) fish).melnevex$leader() == leader) {
			return Reason.LEADER;
		}
		return null;
	}

	/** Whether the mob is free to follow for the given reason. */
	public static boolean mayFollow(Mob mob, Reason reason) {
		// A mob that is itself mid-crossing is not also sent on a trail.
		if (PortalRules.traveller(mob).isPresent()) {
			return false;
		}
		if (mob.isNoAi() || mob.isLeashed() || mob.isPassenger()) {
			return false;
		}
		// Pets that cannot move to their owner stay behind.
		return !(reason == Reason.OWNER && mob instanceof TamableAnimal pet && pet.unableToMoveToOwner());
	}

	// --- maintenance ----------------------------------------------------------------

	public void tick(MinecraftServer server, long tick) {
		if (!pending.isEmpty()) {
			expirePending(tick);
		}
		if (!trails.isEmpty()) {
			tickTrails(server, tick);
		}
		if (!arrivals.isEmpty()) {
			tickArrivals(server, tick);
		}
	}

	private void expirePending(long tick) {
		Iterator<Pending> entries = pending.values().iterator();
		while (entries.hasNext()) {
			if (entries.next().expired(tick)) {
				entries.remove();
				stats.unconfirmed++;
			}
		}
	}

	private void tickTrails(MinecraftServer server, long tick) {
		Iterator<Trail> entries = trails.values().iterator();
		while (entries.hasNext()) {
			Trail trail = entries.next();
			Mob mob = trail.mob;
			// A removed mob's trail is dropped without touching its goal selector.
			if (mob.isRemoved()) {
				entries.remove();
				continue;
			}
			if (!stillWanted(server, trail, tick)) {
				// Only trails past their expiry count as expired; trails dropped for other reasons
				// do not.
				if (tick > trail.expires) {
					stats.trailsExpired++;
				}
				removeGoal(trail);
				entries.remove();
				continue;
			}
			if (trail.goal == null) {
				trail.goal = new DoorwayFollowGoal(mob, trail);
				// The goal is added lazily on the first tick that the trail is still wanted.
				mob.goalSelector.addGoal(1, trail.goal);
			}
		}
	}

	private boolean stillWanted(MinecraftServer server, Trail trail, long tick) {
		Mob mob = trail.mob;
		if (tick > trail.expires || trail.failures >= MAX_PATH_FAILURES) {
			return false;
		}
		// The mob must still be in the near dimension, and the leader alive in the far one.
		if (!mob.isAlive() || !mob.level().dimension().equals(trail.link.near().dimension())) {
			return false;
		}
		if (!mayFollow(mob, trail.reason) || !stillLinked(server, trail.link)) {
			return false;
		}
		ServerLevel far = server.getLevel(trail.link.far().dimension());
		Entity leader = far == null ? null : far.getEntity(trail.leader);
		if (leader == null || !leader.isAlive()) {
			return false;
		}
		if (trail.reason != Reason.TARGET) {
			return true;
		}
		// A target in the mob's own level takes over from the trail.
		LivingEntity current = mob.getTarget();
		return current == null || current.level() != mob.level();
	}

	private static boolean stillLinked(MinecraftServer server, DoorwayLink link) {
		Vec3d centre = link.near().center();
		// The link is looked up at its own near centre, so if it is still indexed it is always
		// found there.
		for (DoorwayLink current : MobDoorways.of(server).near(
				link.near().dimension(), centre.x(), centre.z())) {
			if (current.near().id().equals(link.near().id())
					&& current.far().id().equals(link.far().id())) {
				return true;
			}
		}
		return false;
	}

	private void tickArrivals(MinecraftServer server, long tick) {
		Iterator<Arrival> entries = arrivals.values().iterator();
		while (entries.hasNext()) {
			Arrival arrival = entries.next();
			ServerLevel level = server.getLevel(arrival.dimension);
			Entity arrived = level == null ? null : level.getEntity(arrival.mob);
			// Arrivals wait until the mob exists in the destination level, up to ARRIVAL_TICKS;
			// after that they are dropped without restoring anything.
			if (arrived instanceof Mob mob && !mob.isRemoved()) {
				restore(level, mob, arrival);
				entries.remove();
				continue;
			}
			if (tick > arrival.expires) {
				entries.remove();
			}
		}
	}

	private void restore(ServerLevel level, Mob mob, Arrival arrival) {
		Entity leader = level.getEntity(arrival.leader);
		if (!(leader instanceof LivingEntity living) || !living.isAlive()) {
			return;
		}
		stats.arrivals++;
		switch (arrival.reason) {
			case TARGET -> {
				// An existing target is kept and not overwritten.
				if (mob.getTarget() == null) {
					setTarget(mob, living);
				}
			}
			case OWNER -> {
				// Owners need nothing restored.
			}
			case LEADER -> {
				if (mob instanceof AbstractSchoolingFish fish
						&& leader instanceof AbstractSchoolingFish head
						&& !fish.isFollower() && !head.isFollower()) {
					fish.startFollowing(head);
				}
			}
		}
	}

	/** Sets the target through the brain where the mob has an attack-target memory, directly otherwise. */
	static void setTarget(Mob mob, LivingEntity target) {
		if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
			mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
		} else {
			mob.setTarget(target);
		}
	}

	private void removeGoal(Trail trail) {
		// Goals of removed mobs are left alone, but the reference is cleared in either case.
		if (trail.goal != null && !trail.mob.isRemoved()) {
			trail.mob.goalSelector.removeGoal(trail.goal);
		}
		trail.goal = null;
	}

	// --- views ----------------------------------------------------------------------

	public @Nullable Trail trailOf(Entity mob) {
		return trails.get(mob.getUUID());
	}

	/** Whether the trail is still its mob's current one. */
	boolean active(Trail trail) {
		// Identity check, so a trail replaced for the same mob reports inactive.
		return trails.get(trail.mob.getUUID()) == trail;
	}

	public int trails() {
		return trails.size();
	}

	public int pendingArrivals() {
		return arrivals.size();
	}

	public int pendingTravels() {
		return pending.size();
	}

	public Stats stats() {
		return stats;
	}

	/** Drops all trails, arrivals and pending travels. */
	public void clear() {
		for (Trail trail : trails.values()) {
			removeGoal(trail);
		}
		trails.clear();
		arrivals.clear();
		pending.clear();
	}
}
