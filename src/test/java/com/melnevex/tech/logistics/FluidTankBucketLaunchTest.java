/*
 * Starts the game, places a tier-one fluid tank in the overworld and powers it by handing an
 * electric supply straight to its terminal. The launcher's player then uses buckets on the tank's
 * top face through the game mode, just as a click would. A water bucket puts 1000 units in and
 * leaves an empty bucket, and the empty bucket takes them back out. With steam set into its
 * storage, the tank refuses the water and sends one message naming the fluid it holds. A finally
 * block empties the hand and removes the tank.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.steam.SteamContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A powered fluid tank from the launcher's start: a water bucket used on it fills it, an empty bucket takes the water back; holding steam, it names the steam it refuses water for. */
class FluidTankBucketLaunchTest {

    @Test
    void aWaterBucketFillsTheTankAndAnEmptyBucketTakesItBack() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        var player = launcher.player();
        BlockPos at = new BlockPos(64, 70, 90);
        level.setBlock(at, LogisticsContent.FLUID_TANK_1.get().defaultBlockState(), 3);
        FluidTankBlockEntity tank = (FluidTankBlockEntity) level.getBlockEntity(at);
        // The supply goes to the terminal before the one tick, so the tank is powered by the time
        // the first bucket is used.
        tank.terminal.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        launcher.tick(1);
        // Aims at the centre of the block on its upper face, and every use below reuses this same
        // hit.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            // One water bucket is 1000 units, and the bucket is left empty in the hand.
            assertEquals(1000, tank.used());
            assertTrue(player.getMainHandItem().is(Items.BUCKET));
            // The same hit with the now empty bucket drains all 1000, leaving used() at 0 and the
            // bucket full again.
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            assertEquals(0, tank.used());
            assertTrue(player.getMainHandItem().is(Items.WATER_BUCKET));

            // Holding steam, it refuses the water and says it holds steam.
            tank.storage().setStack(new FluidStack(SteamContent.STEAM.get(), 1000));
            // Drains chat first, so the comparison below sees only the message from this refused
            // use.
            player.drainMessages();
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            // The expected text is the message key followed by its argument in brackets, which is
            // how getString renders the component here.
            assertEquals(List.of("message.melnevex_tech.fluid_tank.holds [fluid_type.melnevex_tech.steam]"),
                    player.drainMessages().stream().map(Component::getString).toList());
        } finally {
            // Runs even when an assertion fails, so the player's hand and the block are cleared
            // for later tests on the same level.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
