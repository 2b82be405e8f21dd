/*
 * Drives the gauge scroll through the real client-to-server packet path and checks the gauge data
 * component on the held wire, then checks the ordering rules of the WireGauge constants.
 */
package com.melnevex.tech.electricity;

import com.melnevex.core.CoreItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Shift and wheel on held copper wire: the server steps the gauge once per fresh packet, within 1..4. */
class WireGaugeScrollLaunchTest {

    @Test
    void scrollStepsTheHeldWireGaugeAndDropsReplays() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.COPPER_WIRE.get(), 8));
        // The player's tick count is moved on by 10 before each packet, so no two packets arrive
        // on the same player tick.
        player.tickCount += 10;
        // The payload's first value is the step and the second the sequence; one step of 1 takes a
        // fresh stack from gauge 1 to 2.
        ClientPacketDistributor.sendToServer(new WireGaugePayload(1, 1));
        assertEquals(2, player.getMainHandItem().get(ElectricityContent.WIRE_GAUGE.get()));
        player.tickCount += 10;
        // Sequence 1 again: the server drops it and the gauge stays at 2.
        ClientPacketDistributor.sendToServer(new WireGaugePayload(1, 1));
        assertEquals(2, player.getMainHandItem().get(ElectricityContent.WIRE_GAUGE.get()), "a replayed sequence is ignored");
        // Sequences 2 to 7 are six more steps, which would take gauge 2 to 8; the gauge stops at
        // 4.
        for (int seq = 2; seq < 8; seq++) {
            player.tickCount += 10;
            ClientPacketDistributor.sendToServer(new WireGaugePayload(1, seq));
        }
        assertEquals(4, player.getMainHandItem().get(ElectricityContent.WIRE_GAUGE.get()), "gauge stops at 4");
        // Empties the hand once the checks are done.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void gaugesCarryMoreAndResistLessAsTheyThicken() {
        assertEquals(WireGauge.G1, WireGauge.fromTier(0));
        // Tiers out of range clamp: 0 gives G1 and 9 gives G4.
        assertEquals(WireGauge.G4, WireGauge.fromTier(9));
        assertTrue(WireGauge.G1.touchSafe && !WireGauge.G2.touchSafe);
        // Each neighbouring pair of tiers 1 to 4 is compared, so capacity rises and resistance
        // falls at every step.
        for (int t = 1; t < 4; t++) {
            assertTrue(WireGauge.fromTier(t + 1).capacityMilliamps > WireGauge.fromTier(t).capacityMilliamps);
            assertTrue(WireGauge.fromTier(t + 1).resistanceMilliohmsPerBlock < WireGauge.fromTier(t).resistanceMilliohmsPerBlock);
        }
    }
}
