package com.melnevex.portals.client.sound;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalClientWorlds;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Carries sounds from other worlds to the listener through open, linked portals.
 *
 * <p>A sound that is carried is wrapped in a {@link DoorwaySoundInstance}, and the wrapper is
 * tracked in {@link #WRAPPED} against the original instance so that it can be found again from
 * either one.</p>
 */
public final class PortalSoundRouter {
	/**
	 * How many doorways a sound may be carried through, read from the
	 * {@code melnevex.portals.soundHops} system property and clamped to 0..2. Zero turns carrying
	 * off.
	 */
	static final int MAX_HOPS = Math.max(0, Math.min(2, Integer.getInteger("melnevex.portals.soundHops", 2)));

	/**
	 * Above this many tracked wrappers, tick drops every inactive wrapper, not just the resolved
	 * ones.
	 */
	private static final int MAX_TRACKED = 1024;
	/**
	 * Fixed range for linearly attenuated sounds in forManager; unlike fromLevel, it does not
	 * scale with volume.
	 */
	private static final float DEFAULT_ATTENUATION = 16f;

	/** The wrapper handed out for each original sound instance, keyed by identity. */
	private static final Map<SoundInstance, DoorwaySoundInstance> WRAPPED = new IdentityHashMap<>();

	/** The open links between different worlds, and the roster they were built from. */
	private static List<DoorwayRoutes.Link<ResourceKey<Level>>> connections = List.of();

	/**
	 * The MIN_VALUE generation with a null source never matches a real roster, so the first
	 * links() call always builds the list.
	 */
	private static int connectionsGeneration = Integer.MIN_VALUE;

	private static @Nullable PortalClientWorlds<?> connectionsSource;

	private PortalSoundRouter() {
	}

	/**
	 * Tries to carry a level sound played in a world other than the listener's.
	 *
	 * @param distanceDelay whether the sound is delayed by the length of its route
	 * @return {@code false} when the sound is not from another world and should be played as usual;
	 * {@code true} when it was carried or, having no usable route, dropped. Either way the caller
	 * must not also play it.
	 */
	public static boolean fromLevel(ClientLevel level, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, boolean distanceDelay, long seed) {
		var minecraft = Minecraft.getInstance();

		var world = farWorldOf(minecraft, level);

		if (world == null) return false;

		var instance = new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.create(seed), x, y, z);

		double range = sound.getRange(volume);

		var route = route(world, new Vec3d(x, y, z), null, range);

		// Returning true even when the sound is dropped keeps the caller from playing it in the
		// wrong world. A route as long as the range, or one with no gain, would be inaudible
		// anyway.
		if (route == null || route.path() >= range || route.gain() <= 0.0) return true;

		var carried = track(instance, new DoorwaySoundInstance(instance, world, route));

		// The delay follows the route's path, so a sound heard through a distant doorway arrives
		// later.
		int delay = distanceDelay ? DoorwayAcoustics.delayTicks(route.path()) : 0;

		if (delay > 0) minecraft.getSoundManager().playDelayed(carried, delay);

		else minecraft.getSoundManager().play(carried);

		return true;
	}

	/**
	 * Hands the sound manager what it should actually play.
	 *
	 * @return the tracked wrapper when the sound comes from another world, {@code null} to drop it,
	 * or {@code instance} itself otherwise
	 */
	public static @Nullable SoundInstance forManager(@Nullable SoundInstance instance) {
		// Relative sounds and sounds that are already wrapped are left as they are.
		if (instance == null || instance instanceof DoorwaySoundInstance || instance.isRelative()) return instance;

		var minecraft = Minecraft.getInstance();

		// Off the client thread, or with no portal client, the sound passes through unchanged,
		// because the routing state below is only kept on the client thread.
		if (!minecraft.isSameThread() || PortalClient.instanceOrNull() == null) return instance;

		var world = farWorldOf(minecraft, minecraft.level);

		var here = listenerWorld(minecraft);

		if (world == null || here == null) return instance;

		var position = new Vec3d(instance.getX(), instance.getY(), instance.getZ());

		// Only linearly attenuated sounds have a limited range.
		double range = instance.getAttenuation() == SoundInstance.Attenuation.LINEAR
				? DEFAULT_ATTENUATION
				: Double.POSITIVE_INFINITY;

		var route = route(world, position, null, range);

		boolean dropped = route == null;

		// A moving sound without a route is still kept while its world is joined to the
		// listener's, since it may come within reach while it plays.
		if (dropped && !(instance instanceof TickableSoundInstance
				&& DoorwayRoutes.joined(links(), here, world, MAX_HOPS))) return null;

		// The route may be null here, for a moving sound kept only because its world is joined to
		// the listener's.
		return track(instance, new DoorwaySoundInstance(instance, world, route));
	}

	/**
	 * The wrapper tracked for {@code instance}, or {@code instance} itself when there is none.
	 */
	public static SoundInstance substitute(SoundInstance instance) {
		// This skips the identity lookup in the common case where nothing is carried.
		if (instance == null || WRAPPED.isEmpty()) return instance;

		var wrapper = WRAPPED.get(instance);

		return wrapper == null ? instance : wrapper;
	}

	/**
	 * Plays a sound at a position in another world, if a route carries it to the listener.
	 *
	 * @return whether it was played
	 */
	public static boolean playPositional(ResourceKey<Level> world, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, long seed) {
		var minecraft = Minecraft.getInstance();

		var listenerWorld = listenerWorld(minecraft);

		// Only a sound from another world has anything to be carried through.
		if (listenerWorld == null || world.equals(listenerWorld)) return false;

		double range = sound.getRange(volume);

		var route = route(world, new Vec3d(x, y, z), null, range);

		// Unlike fromLevel, this returns false for an unusable route, so the caller learns that
		// nothing was played.
		if (route == null || route.path() >= range || route.gain() <= 0.0) return false;

		var instance = new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.create(seed), x, y, z);

		minecraft.getSoundManager().play(track(instance, new DoorwaySoundInstance(instance, world, route)));

		return true;
	}

	/**
	 * The best route from the listener to {@code source} in {@code world}, or {@code null} when
	 * there is none or carrying is turned off.
	 */
	static DoorwayRoutes.@Nullable Route route(ResourceKey<Level> world, Vec3d source, @Nullable String anchor, double range) {
		// With the hop limit at zero, no route is looked for at all.
		if (MAX_HOPS <= 0) return null;

		var minecraft = Minecraft.getInstance();

		var here = listenerWorld(minecraft);

		var at = listener(minecraft);

		if (here == null || at == null) return null;

		return DoorwayRoutes.best(links(), here, at, world, source, MAX_HOPS, anchor, range);
	}

	/** Whether {@code world} is the one the listener stands in. */
	static boolean isListenerWorld(ResourceKey<Level> world) {
		return world.equals(listenerWorld(Minecraft.getInstance()));
	}

	/**
	 * Whether {@code world} is the listener's, or one that {@link PortalClient} still holds.
	 */
	static boolean stillResident(ResourceKey<Level> world) {
		if (isListenerWorld(world)) return true;

		var client = PortalClient.instanceOrNull();

		return client != null && PortalClient.runtime().get(world) != null;
	}

	/**
	 * Drops wrappers whose sounds are no longer active: resolved ones, or any of them once more
	 * than {@link #MAX_TRACKED} are tracked.
	 */
	public static void tick(SoundManager sounds) {
		if (WRAPPED.isEmpty()) return;

		// This is decided once, before the loop, so the whole pass treats every wrapper as
		// removable, even if the count falls below the limit partway through.
		boolean overflowing = WRAPPED.size() > MAX_TRACKED;

		var it = WRAPPED.values().iterator();

		while (it.hasNext()) {
			var instance = it.next();

			if (!instance.resolved() && !overflowing) continue;

			// A sound still playing keeps its wrapper even when overflowing, so substitute can
			// still find it.
			if (sounds.isActive(instance)) continue;

			it.remove();
		}
	}

	/** Forgets all tracked sounds, the cached links and any open sound origin. */
	public static void clear() {
		WRAPPED.clear();
		connections = List.of();
		connectionsGeneration = Integer.MIN_VALUE;
		connectionsSource = null;
		// Any open span is closed as well, so a span left open before clearing cannot claim a
		// world afterwards.
		SoundOrigin.clear();
	}

	/** The number of wrappers currently tracked. */
	public static int tracked() {
		return WRAPPED.size();
	}

	private static DoorwaySoundInstance track(SoundInstance instance, DoorwaySoundInstance wrapper) {
		WRAPPED.put(instance, wrapper);

		return wrapper;
	}

	/**
	 * The open, linked portals between different worlds, rebuilt only when the client's worlds or
	 * their link generation change.
	 */
	static List<DoorwayRoutes.Link<ResourceKey<Level>>> links() {
		if (PortalClient.instanceOrNull() == null) return List.of();

		var roster = PortalClient.worlds();

		// The roster is compared too, since a new roster may reach a generation an old one had.
		if (roster == connectionsSource && roster.linkGeneration() == connectionsGeneration) return connections;

		var list = new ArrayList<DoorwayRoutes.Link<ResourceKey<Level>>>();

		for (var one : roster.endpoints()) {
			if (!one.open() || !one.isLinked()) continue;

			var partner = roster.partnerOf(one.id());

			// Links within a single world are skipped, since only sounds crossing between worlds
			// are routed here.
			if (partner.isEmpty() || !partner.get().open() || partner.get().dimension().equals(one.dimension())) continue;

			list.add(new DoorwayRoutes.Link<>(one.id().toString(), one.dimension(), one.frame(), partner.get().dimension(), partner.get().frame()));
		}

		// The cached list is immutable, so callers holding it cannot alter it between rebuilds.
		connections = List.copyOf(list);
		connectionsGeneration = roster.linkGeneration();
		connectionsSource = roster;

		return connections;
	}

	/**
	 * The world a sound is heard from when it is not the listener's, or {@code null}.
	 */
	private static @Nullable ResourceKey<Level> farWorldOf(Minecraft minecraft, @Nullable ClientLevel called) {
		if (!minecraft.isSameThread() || PortalClient.instanceOrNull() == null) return null;

		var claimed = SoundOrigin.current();

		return SoundWorlds.far(
			claimed == null ? null : claimed.dimension(),
			called == null ? null : called.dimension(),
			listenerWorld(minecraft)
		);
	}

	static @Nullable ResourceKey<Level> listenerWorld(Minecraft minecraft) {
		var player = minecraft.player;

		return player == null ? null : player.level().dimension();
	}

	/**
	 * The listener's position: the camera once it is initialised, otherwise the player's eyes.
	 */
	private static @Nullable Vec3d listener(Minecraft minecraft) {
		var camera = minecraft.gameRenderer.mainCamera();

		// The camera position is preferred because it can differ from the player's eyes, for
		// example in a detached view.
		if (camera != null && camera.isInitialized()) return Vec3d.of(camera.position());

		// Null means there is no listener yet, and callers then find no route.
		return minecraft.player == null ? null : Vec3d.of(minecraft.player.getEyePosition());
	}
}
