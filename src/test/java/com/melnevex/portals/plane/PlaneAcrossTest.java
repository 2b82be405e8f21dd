/*
 * Each test starts by linking an overworld doorway at nearBottom to a doorway in a fresh void
 * world at farBottom. Both are upright 3x3 frames facing south, and PortalPlane is reset so the
 * test begins from that pairing. Teardown removes both endpoints, resets PortalPlane again and
 * deletes the world. The tests call the plane helpers' static entry points directly for signals,
 * pistons, hopper pickup, explosions and fluid spread, instead of placing whole contraptions. Only
 * the explosion test runs a tick, to let queued damage land.
 */
package com.melnevex.portals.plane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.portal.plane.PlaneContainers;
import com.melnevex.portals.portal.plane.PlaneExplosions;
import com.melnevex.portals.portal.plane.PlaneFluids;
import com.melnevex.portals.portal.plane.PlanePistons;
import com.melnevex.portals.portal.plane.PlaneQueue;
import com.melnevex.portals.portal.plane.PlaneSignals;
import com.melnevex.portals.portal.plane.PortalPlane;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Redstone and pistons meet a linked doorway as a shared surface between two worlds. */
class PlaneAcrossTest {

    /**
     * Both doorways face south, so relative(FACING) is the block in front of a doorway and the
     * opposite direction is behind it.
     */
    private static final Direction FACING = Direction.SOUTH;

    private Launcher launcher;
    private MinecraftServer server;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own manager and
     * fresh fields.
     */
    private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
    private Identifier world;
    private PortalEndpoint a;
    private PortalEndpoint b;
    private ServerLevel near;
    private ServerLevel far;
    /**
     * The bottom block of each doorway's opening. The tests reach the opening's middle row with
     * above().
     */
    private final BlockPos nearBottom = new BlockPos(200, 70, 200);
    private final BlockPos farBottom = new BlockPos(8, 70, 8);

    @BeforeEach
    void linkTwoDoorways() {
        launcher = Launcher.start(false);
        server = launcher.server();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        world = Identifier.fromNamespaceAndPath("melnevex_portals", "plane_" + data.catalog().peekOrdinal());
        far = dimensions.createAndRecord(server, new DimensionDefinition(world, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(11L), data.catalog().allocateOrdinal())).orElseThrow();
        near = server.overworld();
        a = new PortalEndpoint(data.portals().allocateId(), near.dimension(),
                PortalFrames.uprightAt(nearBottom, FACING, 3.0, 3.0), Optional.empty(), true);
        b = new PortalEndpoint(data.portals().allocateId(), far.dimension(),
                PortalFrames.uprightAt(farBottom, FACING, 3.0, 3.0), Optional.empty(), true);
        data.portals().put(a);
        data.portals().put(b);
        data.portals().link(a.id(), b.id());
        // Reset after the link is made, so each test sees only the pair set up here.
        PortalPlane.reset();
    }

    @AfterEach
    void unlink() {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        data.portals().remove(a.id());
        data.portals().remove(b.id());
        PortalPlane.reset();
        dimensions.delete(server, world);
    }

    @Test
    void aRedstoneBlockBehindTheFarDoorwayPowersTheNearOne() {
        BlockPos aperture = nearBottom.above();
        Direction towardDoor = FACING.getOpposite();
        // With nothing in front of the far doorway yet, a reading taken into the opening from its
        // north side is 0.
        assertEquals(0, PlaneSignals.signal(near, near.getBlockState(aperture), aperture, towardDoor, false));

        // Stepping into the near doorway comes out of the front of the far one.
        far.setBlock(farBottom.above().relative(FACING), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);

        // A redstone block gives full strength, 15, and here that strength reaches the near
        // opening from the far world.
        assertEquals(15, PlaneSignals.signal(near, near.getBlockState(aperture), aperture, towardDoor, false));
        // Away from the doorway the level's own reading stands.
        assertEquals(PlaneSignals.VANILLA, PlaneSignals.signal(near, near.getBlockState(nearBottom.relative(Direction.EAST, 20)),
                nearBottom.relative(Direction.EAST, 20), towardDoor, false));
    }

    @Test
    void aPistonPushesABlockThroughTheDoorwayIntoTheFarWorld() {
        // The stone sits one block south of the near doorway and the piston two south. A push
        // toward the north drives the stone into the opening.
        BlockPos stone = nearBottom.relative(FACING, 1);
        BlockPos piston = nearBottom.relative(FACING, 2);
        near.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        near.setBlock(piston, Blocks.PISTON.defaultBlockState(), 3);

        // The final false is passed unchanged into extend. TRUE means the push went ahead.
        assertEquals(Boolean.TRUE, PlanePistons.extend(near, piston, FACING.getOpposite(), false));

        // The stone left this side; it is on its way out of the far doorway.
        assertTrue(near.getBlockState(stone).is(Blocks.MOVING_PISTON), "the arm moves in behind the stone");
        assertTrue(near.getBlockState(nearBottom).isAir(), "nothing stops in the near doorway");
        // The block in front of the far doorway is where the stone, still moving south, must
        // emerge as a piston-moving block entity.
        BlockPos out = farBottom.relative(FACING, 1);
        assertTrue(far.getBlockEntity(out) instanceof PistonMovingBlockEntity moving && moving.getMovedState().is(Blocks.STONE),
                "the stone did not come out in front of the far doorway");
    }

    @Test
    void aHopperUnderACeilingDoorwayDrawsTheItemsLyingBeyondIt() {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The ceiling frame covers x 199 to 201 and z 259 to 261 at y 90, with its normal pointing
        // down.
        BlockPos nearCentre = new BlockPos(200, 90, 260);
        BlockPos farBottom2 = new BlockPos(40, 90, 40);
        // A ceiling doorway over the hopper opens onto an upright doorway facing east in the far world.
        PortalEndpoint up = new PortalEndpoint(data.portals().allocateId(), near.dimension(), ceiling(nearCentre), Optional.empty(), true);
        PortalEndpoint down = new PortalEndpoint(data.portals().allocateId(), far.dimension(),
                PortalFrames.uprightAt(farBottom2, Direction.EAST, 3.0, 3.0), Optional.empty(), true);
        data.portals().put(up);
        data.portals().put(down);
        data.portals().link(up.id(), down.id());
        PortalPlane.reset();
        // No hopper block is placed. Only the point one block below the doorway's centre is handed
        // to pickup.
        BlockPos hopper = nearCentre.below();
        // One block east of the far doorway's middle row, which puts it in front of the
        // east-facing frame.
        BlockPos inFront = farBottom2.above().relative(Direction.EAST);
        ItemEntity beyond = new ItemEntity(far, inFront.getX() + 0.5, inFront.getY() + 0.25, inFront.getZ() + 0.5, ItemStack.EMPTY);
        far.addFreshEntity(beyond);
        try {
            // The local item list is empty, so the only item that can come back is the one reached
            // through the ceiling doorway.
            List<ItemEntity> drawn = PlaneContainers.pickup(near, hopper.getX() + 0.5, hopper.getY() + 0.5, hopper.getZ() + 0.5, List.of());
            assertEquals(List.of(beyond), drawn);
        } finally {
            beyond.discard();
            data.portals().remove(up.id());
            data.portals().remove(down.id());
        }
    }

    @Test
    void aBlastBeforeTheNearDoorwayHurtsWhatStandsBeforeTheFarOneATickLater() {
        // Two pigs stand two blocks in front of and two blocks behind the far doorway. With AI off
        // they stay put until the blast lands.
        Pig before = pig(farBottom.relative(FACING, 2));
        Pig behind = pig(farBottom.relative(FACING.getOpposite(), 2));
        ServerExplosion blast = new ServerExplosion();
        List<PlaneExplosions.Far> across = new ArrayList<>();
        try {
            // The blast centre is the middle of the block just in front of the near opening, with
            // radius 3. Rays that pass through the doorway are collected into across.
            PlaneExplosions.rays(blast, near, Vec3.atCenterOf(nearBottom.above().relative(FACING)), 3.0F,
                    new ExplosionDamageCalculator(), across);
            // Queued far-side hits are not applied right away, so full health here shows the
            // damage is deferred.
            PlaneExplosions.queue(blast, near, across);
            assertEquals(before.getMaxHealth(), before.getHealth(), "the far side was hurt in the blast's own tick");

            // A single tick applies the queued damage. Only the pig in front of the far doorway,
            // where the rays come out, may be hurt.
            launcher.tick(1);
            assertTrue(before.getHealth() < before.getMaxHealth(), "the pig in front of the far doorway was not hurt");
            assertEquals(behind.getMaxHealth(), behind.getHealth(), "the pig behind the far doorway was hurt");
        } finally {
            before.discard();
            behind.discard();
        }
    }

    @Test
    void waterSpreadingIntoTheNearDoorwayIsQueuedToComeOutOfTheFarOne() {
        // A minimal fluid state whose only overridden method reports the shared flowing fluid
        // type.
        FluidState water = new FluidState() {
            @Override
            public Fluid getType() {
                return FLOWING;
            }
        };
        // The queue may already hold entries, so the assertion below compares against this count
        // plus one.
        int waiting = PlaneQueue.waiting();
        try {
            // What the fluid mixin asks as water spreads from in front of the doorway into it.
            assertTrue(PlaneFluids.spreadInto(near, nearBottom.above(), FACING.getOpposite(), water));
            assertEquals(waiting + 1, PlaneQueue.waiting());
            // Twenty blocks east lies outside the 3-wide doorway, so spreading there is not taken
            // over.
            assertFalse(PlaneFluids.spreadInto(near, nearBottom.relative(Direction.EAST, 20), FACING.getOpposite(), water));
        } finally {
            // Emptying the queue keeps the entry added here from acting in later tests.
            PlaneQueue.clear();
        }
    }

    /**
     * A static final field, so it is set when the class initialises, before any test uses it in
     * the anonymous fluid state.
     */
    private static final FlowingFluid FLOWING = new FlowingFluid();

    private Pig pig(BlockPos feet) {
        // The pig is created in the far world with the COMMAND spawn reason.
        Pig pig = EntityTypes.PIG.create(far, EntitySpawnReason.COMMAND);
        pig.setNoAi(true);
        pig.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        far.addFreshEntity(pig);
        return pig;
    }

    /** A 3x3 doorway lying flat, facing down. */
    private static com.melnevex.portals.portal.PortalFrame ceiling(BlockPos centre) {
        // The corners are one block either side of the centre along x and z at the centre's
        // height. The normal is (0, -1, 0), and orElseThrow fails the test if no frame comes back.
        return PortalFrames.fromRegion(Vec3d.of(centre.getX() - 1, centre.getY(), centre.getZ() - 1),
                Vec3d.of(centre.getX() + 1, centre.getY(), centre.getZ() + 1), Vec3d.of(0, -1, 0)).orElseThrow();
    }
}
