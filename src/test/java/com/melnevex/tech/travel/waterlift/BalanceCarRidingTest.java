/*
 * Creates a BalanceCar directly in the overworld, hung from a point at y 90 with a 400-litre tank,
 * and checks its side mass as the load changes. Empty, it weighs the kind's own kg. Once the
 * launcher's player boards, RIDER_KG is added, and water adds a kilogram a litre. moveTo carries
 * the rider to the deck at the car's height plus the kind's floor. Water set past the tank is
 * capped at 400, and the player is put back after being ejected.
 */
package com.melnevex.tech.travel.waterlift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A balance car in the launcher's world: the player boards it, rides on its deck, and weighs on its rope. */
class BalanceCarRidingTest {

    @Test
    void aRiderStandsOnTheDeckAndWeighsOnTheRope() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        Vec3 start = player.position();
        BalanceCar car = new BalanceCar(null, launcher.server().overworld());
        car.hangFrom(new BlockPos(0, 90, 0), LiftKind.BALANCE);
        car.setTank(400);
        car.setPos(0.5, 60.0, 0.5);
        // An empty car with no rider weighs only the balance kind's own kg.
        assertEquals(LiftKind.BALANCE.kg, car.sideKg(), 1e-9);

        assertTrue(player.startRiding(car), "the player could not board");
        // The car's height goes to 55; the rider follows to 55 plus the deck floor, and the second
        // value is not checked here.
        car.moveTo(55.0, -1.5);
        assertSame(car, player.getVehicle());
        assertEquals(55.0 + LiftKind.BALANCE.floor(), player.getY(), 1e-9);
        assertEquals(LiftKind.BALANCE.kg + LiftCar.RIDER_KG, car.sideKg(), 1e-9);

        // Water counts a kilogram a litre, never past the tank.
        car.setWater(130.0);
        assertEquals(LiftKind.BALANCE.kg + LiftCar.RIDER_KG + 130.0, car.sideKg(), 1e-9);
        // Asking for 5,000 litres leaves 400, the tank set above.
        car.setWater(5_000.0);
        assertEquals(400.0, car.water(), 1e-9);

        car.ejectPassengers();
        assertFalse(player.isPassenger());
        // The rider's mass goes with the rider, while the capped 400 litres of water stay on the
        // car.
        assertEquals(LiftKind.BALANCE.kg + 400.0, car.sideKg(), 1e-9);
        player.setPos(start);
    }
}
