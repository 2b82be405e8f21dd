/*
 * Defines one boolean block-state property per face for copper wire connections, decides each
 * face's value from what sits next to it, and builds the wire's outline shapes. A static
 * initializer creates the properties and caches a shape for each gauge from 1 to 4 and each of the
 * 64 connected-face combinations, so shape is a plain array lookup. refreshed and connectsTo
 * compute the connections, and mask turns them back into the cache index.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.electricity.control.ControlCapabilities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-face connection properties of copper wire and its shapes, precomputed for every
 * (gauge, connected-face mask) combination.
 */
final class CopperWireGeometry {

    static final Map<Direction, BooleanProperty> CONNECTIONS = new EnumMap<>(Direction.class);
    /**
     * Indexed by gauge, then by face mask; row 0 is never filled, so GAUGE must be 1 to 4 when
     * shape is called.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[5][64];

    static {
        for (Direction direction : Direction.values()) {
            CONNECTIONS.put(direction, BooleanProperty.create(direction.getName()));
        }
        for (int gauge = 1; gauge <= 4; ++gauge) {
            for (int mask = 0; mask < 64; ++mask) {
                SHAPES[gauge][mask] = buildShape(gauge, mask);
            }
        }
    }

    /**
     * Every face is checked against the passed state, not the one being built, so the colour check
     * uses the wire's own COLOR even before it is placed.
     */
    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        BlockState updated = state;
        for (Direction direction : Direction.values()) {
            updated = updated.setValue(CONNECTIONS.get(direction), connectsTo(level, pos, state, direction));
        }
        return updated;
    }

    static boolean connectsTo(Level level, BlockPos pos, Direction direction) {
        return connectsTo(level, pos, level.getBlockState(pos), direction);
    }

    /**
     * Uses the given own state instead of the one in the level, so a state can be checked
     * before it is placed.
     */
    static boolean connectsTo(Level level, BlockPos pos, BlockState state, Direction direction) {
        BlockPos adjacent = pos.relative(direction);
        // A face toward an unloaded chunk counts as not connected, so this check never needs the
        // neighbour's chunk to be loaded.
        if (!level.hasChunkAt(adjacent)) return false;

        BlockState neighbor = level.getBlockState(adjacent);
        if (neighbor.is(ElectricityContent.COPPER_WIRE.get())) {
            return CopperWireBlock.colorsConnect(colorOf(state), colorOf(neighbor));
        }

        // Capabilities are asked for on the neighbour's face that points back at this wire.
        Direction terminalFace = direction.getOpposite();
        return level.getCapability(ElectricityCapabilities.NODE, adjacent, terminalFace) != null
                || level.getCapability(ControlCapabilities.TERMINAL, adjacent, terminalFace) != null;
    }

    private static DyeColor colorOf(BlockState state) {
        // A state without COLOR is treated as BLACK for the colour check.
        return state.hasProperty(CopperWireBlock.COLOR)
                ? state.getValue(CopperWireBlock.COLOR) : DyeColor.BLACK;
    }

    /**
     * Packs the connected faces into six bits by Direction ordinal (DOWN 0 to EAST 5); for
     * example, UP and NORTH give 2 + 4 = 6.
     */
    static int mask(BlockState state) {
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (state.getValue(CONNECTIONS.get(direction))) {
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    static VoxelShape shape(BlockState state) {
        return SHAPES[state.getValue(CopperWireBlock.GAUGE)][mask(state)];
    }

    static BooleanProperty property(Direction direction) {
        return CONNECTIONS.get(direction);
    }

    private static VoxelShape buildShape(int gauge, int mask) {
        // Sizes are in block pixels from 0 to 16: gauge 1 gives a width of 3, from 6.5 to 9.5, and
        // gauge 4 gives a width of 6, from 5 to 11.
        double width = 2 + gauge;
        double low = 8.0 - width / 2.0;
        double high = 8.0 + width / 2.0;
        VoxelShape shape = Block.box(low, low, low, high, high, high);
        // Each connected face adds an arm with the core's cross-section, running from the core out
        // to that block face.
        for (Direction direction : Direction.values()) {
            if ((mask & 1 << direction.ordinal()) == 0) continue;
            VoxelShape face = switch (direction) {
                case DOWN -> Block.box(low, 0, low, high, low, high);
                case UP -> Block.box(low, high, low, high, 16, high);
                case NORTH -> Block.box(low, low, 0, high, high, low);
                case SOUTH -> Block.box(low, low, high, high, high, 16);
                case WEST -> Block.box(0, low, low, low, high, high);
                case EAST -> Block.box(high, low, low, 16, high, high);
            };
            shape = Shapes.or(shape, face);
        }
        return shape;
    }

    private CopperWireGeometry() {
    }
}
