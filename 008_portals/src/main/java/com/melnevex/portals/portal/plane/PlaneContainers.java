package com.melnevex.portals.portal.plane;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;

import org.jspecify.annotations.Nullable;

/**
 * Cross-plane container access for hoppers: looking up a container through an
 * open portal plane, and picking up items that lie across it.
 */
public final class PlaneContainers {

    private PlaneContainers() {}

    /**
     * {@code null} unless this is an open plane face. Inert face:
     * {@link ContainerOrHandler#EMPTY}, so nothing real answers for a door that
     * goes nowhere.
     */
    public static @Nullable ContainerOrHandler lookup(Level level, BlockPos pos, @Nullable Direction side) {
        // Only server levels are resolved, and a null side means the caller asked for no face, so
        // vanilla lookup proceeds untouched.
        if (side == null || !(level instanceof ServerLevel self)) return null;
        // The crossing guard stops a lookup made from the far side from recursing back through a
        // plane.
        if (!PortalPlane.near(self, pos, 0) || PortalPlane.crossing()) return null;
        if (!PortalPlane.open(self, pos)) return null;

        PortalPlane.Crossing across = PortalPlane.arriving(self, pos, side.getOpposite());
        if (across == null) {
            // A plane with no destination answers with an empty container, which blocks vanilla
            // from falling through to whatever block shares the cell.
            return PortalPlane.inert(self, pos) ? ContainerOrHandler.EMPTY : null;
        }

        // Look up whatever container sits at the matching point on the far side.
        return PortalPlane.crossed(() -> HopperBlockEntity.getContainerOrHandlerAt(
                across.level(), across.pos(), across.back()));
    }

    /**
     * Items a hopper picks up, extended with those lying across the plane above it.
     */
    public static List<ItemEntity> pickup(Level level, double x, double y, double z, List<ItemEntity> found) {
        // Returning the caller's own list unchanged means no copy is made when nothing is added.
        if (!(level instanceof ServerLevel self) || PortalPlane.crossing()) return found;

        BlockPos hopper = BlockPos.containing(x, y, z);
        BlockPos above = hopper.above();
        // The cell above the hopper is the one checked, because that is where a hopper draws items
        // from.
        if (!PortalPlane.near(self, above, 0) || !PortalPlane.open(self, above)) return found;

        // The hopper looks UP into the plane, so it takes its own drops AND the far side's.
        PortalPlane.Crossing across = PortalPlane.resolve(self, hopper, Direction.UP);
        if (across == null) return found;

        List<ItemEntity> farItems = across.level().getEntitiesOfClass(
                ItemEntity.class, new AABB(across.pos()), EntitySelector.ENTITY_STILL_ALIVE);
        // An empty far side returns the original list, so no extra allocation is made.
        if (farItems.isEmpty()) return found;

        // A new list is built so that the caller's list is never modified in place.
        List<ItemEntity> both = new ArrayList<>(found.size() + farItems.size());
        both.addAll(found);
        both.addAll(farItems);
        return both;
    }
}
