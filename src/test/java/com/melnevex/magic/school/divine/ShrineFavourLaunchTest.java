package com.melnevex.magic.school.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Offerings at a shrine: only the power's own are taken, and a rite hour doubles the favour. */
class ShrineFavourLaunchTest {

    @Test
    void offeringsEarnFavourWithTheirPowerAndDoubleAtARiteHour() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        ServerLevel level = (ServerLevel) player.level();
        ShrineBlock shrine = DivineContent.HEARTH_SHRINE.get();
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        // Favour with both powers is zeroed so that the sums below start from known values.
        Favour.set(player, Power.HEARTH, 0);
        Favour.set(player, Power.ROAD, 0);

        ItemStack stone = new ItemStack(Items.STONE);
        // A refused offering earns nothing and leaves the stack whole.
        assertEquals(0f, shrine.offer(level, pos, player, stone), "a stone is no hearth offering");
        assertEquals(1, stone.getCount());

        // Out of the rite hours the base gain is 1; at dusk it is 2.
        if (Rites.at(level, pos) != Rites.Hour.NONE) until(launcher, level, 6_000L);
        ItemStack bread = new ItemStack(Items.BREAD, 4);
        assertEquals(1f, shrine.offer(level, pos, player, bread), 1e-4);
        // Each offer takes one item, so four bread become three.
        assertEquals(3, bread.getCount(), "the offering was not taken");
        until(launcher, level, 12_000L);
        assertEquals(Rites.Hour.DUSK, Rites.at(level, pos));
        assertEquals(2f, shrine.offer(level, pos, player, bread), 1e-4);
        // 1 out of hours plus 2 at dusk makes 3.
        assertEquals(3f, Favour.of(player, Power.HEARTH), 1e-4);
        assertEquals(0f, Favour.of(player, Power.ROAD), "favour went to another power");
    }

    /** Runs the server on until the level's clock reads the given time of day. */
    private static void until(Launcher launcher, ServerLevel level, long timeOfDay) {
        // floorMod keeps the count within 0 to 23999, so time only moves forward. A target already
        // reached ticks 0.
        launcher.tick((int) Math.floorMod(timeOfDay - level.getGameTime(), 24_000L));
    }
}
