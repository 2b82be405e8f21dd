/*
 * Places a void world and links two upright doorways of the same size: one two blocks north of the
 * player in their own world, one at (8, 70, 8) in the new world. Interaction payloads sent through
 * the client distributor must reach the far side through the doorway's transform. Using a block
 * opens its menu and anchors it there, a blow hurts a zombie there, and a break removes the far
 * block while the near one stays. A break let go of after looking away must leave the far block
 * standing. The `finally` block closes the menu, unlinks both endpoints and deletes the world.
 */
package com.melnevex.portals.interaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

/** A click aimed through a linked doorway uses the block on the far side, and the menu it opens is anchored there; a blow strikes there, and a break breaks there. */
class PortalInteractAcrossTest {

    /** A container block: a click opens a chest menu. */
    private static final Block CRATE = new Block(BlockBehaviour.Properties.of()) {
        // Puts a chest menu straight onto the player, so the test can tell whether a click reached
        // this block.
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            player.containerMenu = ChestMenu.threeRows(7, player.getInventory(), null);
            return InteractionResult.SUCCESS;
        }
    };

    @Test
    void usingABlockSeenThroughADoorwayOpensItsMenuAndABlowAndABreakLand() {
        Launcher launcher = Launcher.start(true);
        MinecraftServer server = launcher.server();
        ServerPlayer player = launcher.player();
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The world's name uses the ordinal peeked here, before `allocateOrdinal` takes one for
        // the definition.
        Identifier world = Identifier.fromNamespaceAndPath("melnevex_portals", "reach_" + data.catalog().peekOrdinal());
        ServerLevel far = dimensions.createAndRecord(server, new DimensionDefinition(world, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(3L), data.catalog().allocateOrdinal())).orElseThrow();
        Identifier aId = data.portals().allocateId();
        Identifier bId = data.portals().allocateId();
        // Each endpoint names the other as its partner. The near one stands two blocks north of
        // the player and faces south, toward them.
        PortalEndpoint a = new PortalEndpoint(aId, player.level().dimension(),
                PortalFrames.uprightAt(BlockPos.containing(player.position()).north(2), Direction.SOUTH, 2.0, 3.0), Optional.of(bId), true);
        PortalEndpoint b = new PortalEndpoint(bId, far.dimension(),
                PortalFrames.uprightAt(new BlockPos(8, 70, 8), Direction.SOUTH, 2.0, 3.0), Optional.of(aId), true);
        try {
            data.portals().put(a);
            data.portals().put(b);
            // Looking straight north, through the near doorway; the block a step past it stands on the far side.
            player.setYRot(180.0F);
            player.setXRot(0.0F);
            // Three blocks north of the eyes lies one block past the near doorway, which is two
            // blocks away.
            Vec3d beyond = Vec3d.of(player.getEyePosition().add(0, 0, -3));
            // The transform from the near frame to the far frame gives the matching point in the
            // far world; the crate goes in the block holding it.
            Vec3d at = PortalTransform.between(a.frame(), b.frame()).mapPosition(beyond);
            BlockPos target = BlockPos.containing(at.x(), at.y(), at.z());
            far.setBlockAndUpdate(target, CRATE.defaultBlockState());

            // Sequence 0, aimed through `aId` at the block's far-side coordinates; `NONE_ENTITY`
            // because no entity is targeted.
            ClientPacketDistributor.sendToServer(new PortalInteractPayload(0, aId,
                    PortalInteractPayload.Action.USE_ITEM_ON, target, Direction.SOUTH, Vec3d.of(Vec3.atCenterOf(target)),
                    InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));

            assertTrue(player.containerMenu instanceof ChestMenu, "the far block's menu did not open");
            // A non-empty anchor set shows the open menu is tied to the far block, not the near
            // position.
            assertFalse(PortalMenuAnchors.isEmpty(), "the menu is not anchored to the far block");
            // Closed, back on the inventory menu, the next server tick lets the anchor go.
            player.closeContainer();
            launcher.tick(1);
            assertTrue(PortalMenuAnchors.isEmpty());

            // A blow aimed the same way lands on a zombie standing just past the far doorway.
            Vec3d near = PortalTransform.between(a.frame(), b.frame()).mapPosition(Vec3d.of(player.getEyePosition().add(0, 0, -2.6)));
            Zombie zombie = EntityTypes.ZOMBIE.create(far);
            zombie.setPos(near.x(), near.y() - 1.0, near.z());
            far.addFreshEntity(zombie);
            ClientPacketDistributor.sendToServer(new PortalInteractPayload(1, aId,
                    PortalInteractPayload.Action.ATTACK_ENTITY, zombie.blockPosition(), Direction.SOUTH, Vec3d.of(zombie.position()),
                    InteractionHand.MAIN_HAND, zombie.getUUID()));
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the zombie was not hurt");

            // Breaking the far block breaks it there, and the same place on the near side stays.
            far.setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
            player.level().setBlockAndUpdate(target, Blocks.GLASS.defaultBlockState());
            ClientPacketDistributor.sendToServer(new PortalInteractPayload(2, aId,
                    PortalInteractPayload.Action.START_DESTROY, target, Direction.SOUTH, Vec3d.of(Vec3.atCenterOf(target)),
                    InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));
            // 200 ticks give the break time to finish.
            launcher.tick(200);
            assertTrue(far.getBlockState(target).isAir(), "the far stone was not broken");
            assertTrue(player.level().getBlockState(target).is(Blocks.GLASS), "the near side was broken instead");
            // Clears the near glass before the next case.
            player.level().removeBlock(target, false);

            // A break let go of after looking away from the doorway stops: the far stone stays.
            far.setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
            ClientPacketDistributor.sendToServer(new PortalInteractPayload(3, aId,
                    PortalInteractPayload.Action.START_DESTROY, target, Direction.SOUTH, Vec3d.of(Vec3.atCenterOf(target)),
                    InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));
            // A yaw of 0 faces south, away from the doorway, before the abort is sent.
            player.setYRot(0.0F);
            ClientPacketDistributor.sendToServer(new PortalInteractPayload(4, aId,
                    PortalInteractPayload.Action.ABORT_DESTROY, target, Direction.DOWN, Vec3d.of(Vec3.atCenterOf(target)),
                    InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));
            // The far stone stays after the same 200 ticks, showing the abort took effect.
            launcher.tick(200);
            assertTrue(far.getBlockState(target).is(Blocks.STONE), "the far stone broke after the break was let go");
        } finally {
            player.closeContainer();
            data.portals().remove(aId);
            data.portals().remove(bId);
            dimensions.delete(server, world);
        }
    }
}
