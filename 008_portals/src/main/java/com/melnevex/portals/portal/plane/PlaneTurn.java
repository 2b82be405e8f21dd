package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * The rigid turn between the two sides of a doorway, as a map from each {@link Direction} to the
 * direction it becomes on the partner's side.
 *
 * <p>The instance is immutable; {@link #equals}/{@link #hashCode} are structural over the direction
 * map, so a computed turn can be compared straight to {@link #IDENTITY}.
 */
public final class PlaneTurn {

	/** The turn that leaves every direction where it is. */
	public static final PlaneTurn IDENTITY = new PlaneTurn(Direction.values());

	/**
	 * Blockstate properties whose meaning depends on which way is up. A state carrying any of them
	 * is not turned by a turn that is not a pure yaw.
	 */
	private static final Set<Property<?>> UPRIGHT_ONLY = Set.of(
			BlockStateProperties.HALF,
			BlockStateProperties.SLAB_TYPE,
			BlockStateProperties.ATTACH_FACE,
			BlockStateProperties.DOUBLE_BLOCK_HALF,
			BlockStateProperties.BELL_ATTACHMENT,
			BlockStateProperties.ORIENTATION,
			BlockStateProperties.HANGING,
			BlockStateProperties.UP, BlockStateProperties.DOWN,
			BlockStateProperties.NORTH, BlockStateProperties.EAST,
			BlockStateProperties.SOUTH, BlockStateProperties.WEST,
			BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL,
			BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL,
			BlockStateProperties.NORTH_REDSTONE, BlockStateProperties.EAST_REDSTONE,
			BlockStateProperties.SOUTH_REDSTONE, BlockStateProperties.WEST_REDSTONE,
			BlockStateProperties.ROTATION_16
	);

	private final Direction[] map;
	private final @Nullable Rotation about;

	private PlaneTurn(Direction[] map) {
		// The array is copied so a caller that keeps and edits its mapping cannot change this
		// immutable turn.
		this.map = map.clone();
		// Computed once here; rotate() uses it to send pure yaws to the vanilla rotation path.
		this.about = aboutVertical(this.map);
	}

	/**
	 * The turn a transform implies at the doorway: each axis direction is pushed through the
	 * transform and snapped to the nearest direction.
	 */
	public static PlaneTurn of(PortalTransform transform) {
		// Indexed by Direction ordinal; every slot is filled below, one per direction.
		Direction[] map = new Direction[6];
		for (Direction source : Direction.values()) {
			Vec3d image = transform.mapLook(Vec3d.of(source.getStepX(), source.getStepY(), source.getStepZ()));
			// Snapping keeps a slightly imprecise transform usable, e.g. an image of (0.99, 0.02,
			// 0) becomes EAST.
			map[source.ordinal()] = Direction.getApproximateNearest(image.x(), image.y(), image.z());
		}
		return fromMap(map);
	}

	/**
	 * Builds a turn from a direction mapping. A mapping with gaps, or one that does not keep
	 * opposite directions opposite, falls back to identity.
	 */
	static PlaneTurn fromMap(Direction[] map) {
		for (Direction d : Direction.values()) {
			Direction image = map[d.ordinal()];
			// Both null and an image whose opposite is not the opposite's image mean the map is no
			// rigid turn, so identity is returned instead of a broken mapping.
			if (image == null || map[d.getOpposite().ordinal()] != image.getOpposite()) return IDENTITY;
		}
		// A map equal to identity returns the shared constant, so the == test in isIdentity
		// usually succeeds.
		return Arrays.equals(map, Direction.values()) ? IDENTITY : new PlaneTurn(map);
	}

	/** Where direction {@code d} on this side ends up on the partner's side. */
	public Direction apply(Direction d) {
		return map[d.ordinal()];
	}

	/** Walking the other way: the turn that undoes this one. */
	public PlaneTurn inverse() {
		Direction[] inverse = new Direction[6];
		// Swaps keys and values: if this turn sends NORTH to EAST, the inverse sends EAST to
		// NORTH.
		for (Direction d : Direction.values()) inverse[map[d.ordinal()].ordinal()] = d;
		return fromMap(inverse);
	}

	/** {@code true} if the turn leaves every direction in place. */
	public boolean isIdentity() {
		// The array check covers identity maps built without going through fromMap.
		return this == IDENTITY || Arrays.equals(map, Direction.values());
	}

	/**
	 * The turn as a vanilla {@link Rotation} about the world Y axis, or {@code null} if it has any
	 * tilt. Anything with a tilt is handled from blockstate properties in {@link #rotate} instead.
	 */
	public @Nullable Rotation aboutVertical() {
		return about;
	}

	/**
	 * {@code state} turned by this turn, or {@code null} if it cannot be turned: under a tilt it
	 * carries an up-dependent property, or a direction or axis value its property cannot hold.
	 */
	public @Nullable BlockState rotate(BlockState state) {
		// Identity first, so even states carrying upright-only properties come back unchanged.
		if (isIdentity()) return state;
		// A pure yaw uses the vanilla rotation, which handles every property, including the
		// upright-only ones.
		if (about != null) return state.rotate(about);

		BlockState result = state;
		for (Property<?> property : state.getProperties()) {
			// Any single up-dependent property makes the whole state unturnable; no partial result
			// is returned.
			if (UPRIGHT_ONLY.contains(property)) return null;
			if (property.getValueClass() == Direction.class) {
				result = turnDirection(result, cast(property));
				// One unrepresentable face fails the whole state, not just that property.
				if (result == null) return null;
			} else if (property.getValueClass() == Direction.Axis.class) {
				result = turnAxis(result, castAxis(property));
				if (result == null) return null;
			}
		}
		return result;
	}

	/** {@link #rotate}, keeping the state as it was for anything that cannot turn. */
	public BlockState rotateOrKeep(BlockState state) {
		BlockState turned = rotate(state);
		return turned == null ? state : turned;
	}

	private @Nullable BlockState turnDirection(BlockState state, EnumProperty<Direction> property) {
		// The turn already sends each face to its partner-side face, so the image is written back
		// to the same property.
		Direction image = apply(state.getValue(property));
		// A face the property has no value for cannot be represented.
		return property.getPossibleValues().contains(image) ? state.setValue(property, image) : null;
	}

	private @Nullable BlockState turnAxis(BlockState state, EnumProperty<Direction.Axis> property) {
		Direction.Axis axis = state.getValue(property);
		// An axis is turned through its positive direction; the sign is dropped, so X under a
		// quarter turn about Z gives Y either way.
		Direction.Axis image = apply(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE)).getAxis();
		// E.g. a horizontal-only axis property cannot hold Y, so a tilt onto Y gives null.
		return property.getPossibleValues().contains(image) ? state.setValue(property, image) : null;
	}

	@SuppressWarnings("unchecked")
	private static EnumProperty<Direction> cast(Property<?> property) {
		return (EnumProperty<Direction>) property;
	}

	@SuppressWarnings("unchecked")
	private static EnumProperty<Direction.Axis> castAxis(Property<?> property) {
		return (EnumProperty<Direction.Axis>) property;
	}

	/** The yaw this map is if up stays up and a rotation sends north where the map does; otherwise null. */
	private static @Nullable Rotation aboutVertical(Direction[] map) {
		// Up must stay up, since a tilt is no yaw.
		if (map[Direction.UP.ordinal()] != Direction.UP) return null;
		Direction north = map[Direction.NORTH.ordinal()];
		// With up fixed and opposites kept, where north goes decides the yaw, so the first
		// rotation matching north is the answer.
		for (Rotation rotation : Rotation.values()) {
			if (rotation.rotate(Direction.NORTH) == north) return rotation;
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		// Structural over the map, so a computed turn equals IDENTITY when the directions match.
		return other instanceof PlaneTurn turn && Arrays.equals(map, turn.map);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(map);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("PlaneTurn[");
		for (Direction d : Direction.values()) {
			out.append(d.getSerializedName()).append("->").append(apply(d).getSerializedName()).append(' ');
		}
		return out.append(']').toString();
	}
}
