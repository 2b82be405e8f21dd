package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.school.Say;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Readouts for the eldritch sight: what a looked-at block or creature shows, and the hostiles
 * nearby that the player cannot see.
 */
public final class Glimpse {

	/**
	 * Everything readable about a block: name, light, spawn chance, spawn table, chunk and storage.
	 */
	public static List<Component> readBlock(ServerLevel level, BlockPos pos) {
		final List<Component> out = new ArrayList<>();
		final BlockState state = level.getBlockState(pos);

		// Each readout line is a translatable key under the glimpse prefix, so the client renders
		// it in its own language.
		out.add(say("block", state.getBlock().getName(), pos.getX(), pos.getY(), pos.getZ()));

		final BlockPos above = pos.above();
		// Light is read one block above the looked-at block, where a mob would stand, not inside
		// the block itself.
		final int block = level.getBrightness(LightLayer.BLOCK, above);
		final int sky = level.getBrightness(LightLayer.SKY, above);
		out.add(say("light", block, sky));

		// A spot can spawn only with a valid floor and free headroom above it.
		final boolean floor = state.isValidSpawn(level, pos, EntityTypes.ZOMBIE)
				&& level.getBlockState(above).getCollisionShape(level, above).isEmpty();
		if (!floor) {
			out.add(say("spawn.none"));
		} else if (block == 0) {
			out.add(say("spawn.monsters"));
		} else {
			out.add(say("spawn.lit", block));
		}

		// What can spawn here: the head of the monster spawn table, read off the environment
		// attribute.
		final Component brings = brings(level, pos);
		if (brings != null) {
			out.add(brings);
		}

		// The chunk line is always added, even when the block has no storage.
		out.add(chunk(pos));

		out.addAll(store(level, pos));
		return out;
	}

	/**
	 * A creature's measurable state: its health, what it is targeting, and the light where it stands.
	 */
	public static List<Component> readCreature(LivingEntity e) {
		final List<Component> out = new ArrayList<>();
		out.add(say("creature", e.getName(), Say.n(e.getHealth()), Say.n(e.getMaxHealth())));

		if (e instanceof Mob mob) {
			final LivingEntity target = mob.getTarget();
			out.add(target == null ? say("aim.none") : say("aim", target.getName()));
		}

		if (e.level() instanceof ServerLevel level) {
			final BlockPos feet = e.blockPosition();
			out.add(say("light",
					level.getBrightness(LightLayer.BLOCK, feet),
					level.getBrightness(LightLayer.SKY, feet)));
			out.add(chunk(feet));
		}
		return out;
	}

	/**
	 * The top of the monster spawn table at a spot, formatted without the weights.
	 */
	private static @Nullable Component brings(ServerLevel level, BlockPos pos) {
		final List<Weighted<MobSpawnSettings.SpawnerData>> mobs = new ArrayList<>(
				level.environmentAttributes()
						.getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, pos)
						.getMobsToSpawn(MobCategory.MONSTER)
						.unwrap());
		if (mobs.isEmpty()) {
			return say("brings.none");
		}
		// Sorted heaviest weight first, so the three names shown are the likeliest spawns; equal
		// weights keep their table order.
		mobs.sort(java.util.Comparator.comparingInt((Weighted<MobSpawnSettings.SpawnerData> w) -> w.weight()).reversed());
		final net.minecraft.network.chat.MutableComponent names = Component.empty();
		for (int i = 0; i < Math.min(3, mobs.size()); i++) {
			if (i > 0) {
				names.append(", ");
			}
			names.append(mobs.get(i).value().type().getDescription());
		}
		return say("brings", names);
	}

	private static Component chunk(BlockPos pos) {
		final int cx = SectionPos.blockToSectionCoord(pos.getX());
		final int cz = SectionPos.blockToSectionCoord(pos.getZ());
		// The low four bits give the block's position inside its 16-wide chunk, also for negative
		// coordinates: x = -1 gives 15.
		final int lx = pos.getX() & 15;
		final int lz = pos.getZ() & 15;
		// Distance to the nearest chunk border, and which side it is on.
		final int west = lx, east = 15 - lx, north = lz, south = 15 - lz;
		final int best = Math.min(Math.min(west, east), Math.min(north, south));
		// On a tie the checks run east, west, south, north, so a block at the exact centre reports
		// the first of those that matches.
		final net.minecraft.core.Direction side = best == east ? net.minecraft.core.Direction.EAST
				: best == west ? net.minecraft.core.Direction.WEST
				: best == south ? net.minecraft.core.Direction.SOUTH
				: net.minecraft.core.Direction.NORTH;
		return say("chunk", cx, cz, best,
				Component.translatable("gui.melnevex_magic.glimpse.dir." + side.getSerializedName()));
	}

	/**
	 * The block's storage: its energy, up to three fluid tanks, and a summary of its item slots.
	 */
	public static List<Component> store(ServerLevel level, BlockPos pos) {
		final List<Component> out = new ArrayList<>();
		// Only blocks with a block entity are read.
		if (level.getBlockEntity(pos) == null) {
			return out;
		}

		final EnergyHandler energy = level.getCapability(Capabilities.Energy.BLOCK, pos, null);
		// A handler with zero capacity is skipped rather than shown as 0 J of 0 J.
		if (energy != null && energy.getCapacityAsLong() > 0) {
			out.add(say("energy", joules(energy.getAmountAsLong()), joules(energy.getCapacityAsLong())));
		}

		final ResourceHandler<FluidResource> fluids = level.getCapability(Capabilities.Fluid.BLOCK, pos, null);
		if (fluids != null) {
			// At most the first three tanks are listed; further tanks are neither counted nor
			// mentioned.
			for (int i = 0; i < Math.min(3, fluids.size()); i++) {
				final FluidResource fluid = fluids.getResource(i);
				final long cap = fluids.getCapacityAsLong(i, fluid);
				out.add(fluid.isEmpty()
						? say("fluid.empty", cap)
						: say("fluid", fluid.getFluidType().getDescription(), fluids.getAmountAsLong(i), cap));
			}
		}

		final ResourceHandler<ItemResource> items = level.getCapability(Capabilities.Item.BLOCK, pos, null);
		if (items != null && items.size() > 0) {
			int used = 0;
			long count = 0;
			for (int i = 0; i < items.size(); i++) {
				final long n = items.getAmountAsLong(i);
				// A slot counts as used only when it holds a nonzero amount of a non-empty
				// resource; count sums item units, not stacks.
				if (n > 0 && !items.getResource(i).isEmpty()) {
					used++;
					count += n;
				}
			}
			out.add(say("items", used, items.size(), count));
		}
		return out;
	}

	/**
	 * Energy in J/kJ/MJ.
	 */
	private static String joules(long j) {
		// One decimal place in ROOT locale, so 1_500_000 reads "1.5 MJ" with a dot in every
		// language.
		if (j >= 1_000_000L) {
			return String.format(Locale.ROOT, "%.1f MJ", j / 1_000_000.0);
		}
		if (j >= 1_000L) {
			return String.format(Locale.ROOT, "%.1f kJ", j / 1_000.0);
		}
		return j + " J";
	}

	/**
	 * Shows the player what they are looking at plus the hostiles they cannot see, held for the
	 * rest of the condition.
	 */
	static void touched(ServerLevel level, LivingEntity holder, Condition condition) {
		if (!(holder instanceof ServerPlayer player)) {
			return;
		}
		final java.util.List<Component> lines = new java.util.ArrayList<>(look(level, player));
		lines.addAll(unseen(level, player));
		// Hold the readout slightly past the condition's end.
		final long left = condition.hasEnd() ? condition.remaining(level.getGameTime()) : 40L;
		show(player, lines, (int) Math.min(Integer.MAX_VALUE, left + 10));
	}

	// Hostiles already reported to each player during the current sight.
	private static final Map<UUID, Set<UUID>> SEEN = new ConcurrentHashMap<>();

	/** Starts a fresh sighting. */
	static void begin(ServerPlayer player) {
		// Dropping the player's set lets every hidden hostile be reported to the nerve again on
		// the next sighting.
		SEEN.remove(player.getUUID());
	}

	public static final Identifier SIGHT = Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse");

	/**
	 * Reads the creature in the player's line of sight, else the block it meets, else the block
	 * under the player.
	 */
	static List<Component> look(ServerLevel level, ServerPlayer player) {
		final Vec3 eye = player.getEyePosition();
		final Vec3 end = eye.add(player.getLookAngle().scale(8.0));
		final BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE, player));
		// The entity search stops where the block ray stopped, so a creature behind a wall is not
		// picked.
		final Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
		final EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, blockEnd,
				player.getBoundingBox().expandTowards(player.getLookAngle().scale(8.0)).inflate(1.0),
				e -> e instanceof LivingEntity && e.isAlive() && e != player, 0.3f);
		if (entity != null && entity.getEntity() instanceof LivingEntity living) {
			return readCreature(living);
		}
		if (block.getType() == HitResult.Type.BLOCK) {
			return readBlock(level, block.getBlockPos());
		}
		// When the ray meets nothing within 8 blocks, the block under the player's feet is read
		// instead.
		return readBlock(level, player.blockPosition().below());
	}

	/**
	 * Hostiles in reach that the player has no line of sight to, nearest first. Each one is
	 * reported to the nerve once per sighting.
	 */
	private static List<Component> unseen(ServerLevel level, ServerPlayer player) {
		// The search reach grows by one block per insight level, from 20 up to 50 at insight 30.
		final double reach = 20.0 + Insight.get(player);
		// The box is only a coarse filter; the filter then keeps mobs whose true distance is
		// within reach and to which there is no line of sight.
		final List<Mob> hidden = level.getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(reach),
				mob -> mob instanceof Enemy && mob.isAlive() && mob.distanceTo(player) <= reach
						&& !player.hasLineOfSight(mob));
		hidden.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(player)));
		// The per-player set lives until begin clears it, so a mob is sent to the nerve once per
		// sighting however often this runs.
		final Set<UUID> seen = SEEN.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
		for (Mob mob : hidden) {
			if (!seen.add(mob.getUUID())) {
				continue;
			}
			Nerve.sight(player, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()), 3.0f,
					Component.translatable("nerve.melnevex_magic.source.glimpsed", mob.getType().getDescription()),
					Origin.of(mob, player));
		}

		final List<Component> out = new ArrayList<>();
		if (hidden.isEmpty()) {
			out.add(say("unseen.none", (int) reach));
			return out;
		}
		out.add(say("unseen", hidden.size(), (int) reach));
		// All hidden hostiles are counted, but only the nearest three are listed, each with
		// horizontal distance, compass point and height difference.
		for (Mob mob : hidden.subList(0, Math.min(3, hidden.size()))) {
			final Vec3 d = mob.position().subtract(player.position());
			out.add(say("unseen.one", mob.getName(), (int) Math.round(Math.sqrt(d.x * d.x + d.z * d.z)),
					compass(d), (int) Math.round(d.y)));
		}
		return out;
	}

	/** The eight-point compass direction of an offset, north being negative z. */
	private static Component compass(Vec3 d) {
		// atan2(x, -z) puts 0 degrees at north and turns clockwise: an offset of x = 1, z = 0
		// gives 90, east.
		final double angle = Math.toDegrees(Math.atan2(d.x, -d.z));
		// Rounding to the nearest 45 degrees and wrapping makes -170 degrees become -4, which
		// floorMod maps to 4, south.
		final int octant = Math.floorMod(Math.round(angle / 45.0), 8);
		final String[] names = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
		return Component.translatable("gui.melnevex_magic.glimpse.compass." + names[octant]);
	}

	public static void show(ServerPlayer player, List<Component> lines, int ticks) {
		EldritchNetwork.send(player, new EldritchNetwork.Readout(lines, ticks));
	}

	private static MutableComponent say(String key, Object... args) {
		return Component.translatable("gui.melnevex_magic.glimpse." + key, args);
	}

	private Glimpse() {
	}
}
