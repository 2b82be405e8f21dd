/*
 * Runs /backrooms through the launcher for a player with permission level 4. Leaving while outside
 * the Backrooms keeps the player in the overworld. Entering moves the player to the generator's
 * spawn feet in the Backrooms dimension and stores a return key in the player's persistent data.
 * Leaving teleports the player back to the saved spot and removes the key.
 */
package com.melnevex.adventure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.dim.BackroomsChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** {@code /backrooms}: in to the Backrooms' spawn with the way back saved, and out again by it. */
class BackroomsCommandsLauncherTest {

    /**
     * This is the dimension key compared with the player's level after entering.
     */
    private static final ResourceKey<Level> BACKROOMS = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("melnevex_adventure", "backrooms"));

    /**
     * Position is compared per axis to within 1e-9.
     */
    private static void assertAt(Vec3 expected, ServerPlayer player) {
        assertEquals(expected.x, player.getX(), 1e-9);
        assertEquals(expected.y, player.getY(), 1e-9);
        assertEquals(expected.z, player.getZ(), 1e-9);
    }

    @Test
    void enterSavesTheWayBackAndLeaveUsesIt() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        player.setPermissionLevel(4);
        player.teleportTo(10.5, 70, -3.5);

        launcher.run("/backrooms leave");
        // /backrooms leave while outside the Backrooms must keep the player in the overworld.
        assertEquals(Level.OVERWORLD, player.level().dimension(), "leave worked outside the Backrooms");

        // With no argument, /backrooms enters the dimension.
        launcher.run("/backrooms");
        assertEquals(BACKROOMS, player.level().dimension());
        // The level has its shipped dimension type's rows: y 0 to 255.
        assertEquals(0, player.level().getMinY());
        assertEquals(256, player.level().getHeight());
        // atBottomCenterOf puts the expected feet at the block's x and z centre and the block's
        // base y.
        assertAt(Vec3.atBottomCenterOf(BackroomsChunkGenerator.spawnFeet()), player);
        // Running enter again while already inside still leaves the return key set. The later
        // leave must still reach the first saved spot, 10.5, 70, -3.5.
        launcher.run("/backrooms enter");
        assertTrue(player.getPersistentData().contains("melnevex_adventure_backrooms_return"));

        launcher.run("/backrooms leave");
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertAt(new Vec3(10.5, 70, -3.5), player);
        // Leaving removes the key as well as moving the player.
        assertFalse(player.getPersistentData().contains("melnevex_adventure_backrooms_return"));
    }
}
