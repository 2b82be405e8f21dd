/*
 * Works on the storage classes directly, with no game running. A TankStorage of 10 spreads that
 * one capacity across its item slots, and an uncommitted transaction returns it to empty while its
 * change callback has still fired. A OneFluidHandler over two 1000-unit fluid cells fills them in
 * order with one fluid and refuses a second one. A single fluid cell cuts an oversized stack down
 * to its capacity and empties on FluidStack.EMPTY.
 */
package com.melnevex.tech.logistics;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Tank storage: item slots share one capacity; a fluid bank holds one fluid; cells clamp to capacity. */
class TankStorageSharingTest {

    @Test
    void itemSlotsShareOneCapacityAndRollBack() {
        // A one-element array so the lambda can count change callbacks.
        int[] changes = {0};
        TankStorage tank = new TankStorage(10, () -> changes[0]++);
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(6, tank.insert(0, ItemResource.of(new ItemStack(Items.STICK)), 6, tx));
            // Only the 4 left of the shared 10 fit in another slot.
            assertEquals(4, tank.insert(1, ItemResource.of(new ItemStack(Items.COBBLESTONE)), 9, tx));
            assertEquals(10, tank.total());
            // With all 10 used, a third slot accepts nothing, even a single diamond.
            assertEquals(0, tank.insert(2, ItemResource.of(new ItemStack(Items.DIAMOND)), 1, tx));
        } // not committed: everything goes back
        // The root transaction closes without commit, so all 10 come back out, though the change
        // callback was already called during it.
        assertEquals(0, tank.total());
        assertTrue(changes[0] > 0);
    }

    @Test
    void fluidBankTakesOnlyTheFluidItHolds() {
        FluidTankStorage a = new FluidTankStorage(1000, () -> {});
        FluidTankStorage b = new FluidTankStorage(1000, () -> {});
        // Wraps the two cells in one combined handler, then in OneFluidHandler.
        OneFluidHandler bank = new OneFluidHandler(new CombinedResourceHandler<>(List.of(a, b)));
        try (Transaction tx = Transaction.openRoot()) {
            // 1500 water fills cell a to its 1000 and puts the other 500 in b.
            assertEquals(1500, bank.insert(FluidResource.of(Fluids.WATER), 1500, tx));
            // Once the bank holds water, lava is refused entirely, even though b still has 500
            // free.
            assertEquals(0, bank.insert(FluidResource.of(Fluids.LAVA), 100, tx));
            tx.commit();
        }
        assertEquals(1500, bank.amount());
        assertEquals(FluidResource.of(Fluids.WATER), bank.fluid());
        assertEquals(1000, a.amount());
    }

    @Test
    void oversizedStackIsCutToTheCellCapacity() {
        FluidTankStorage cell = new FluidTankStorage(500, () -> {});
        // 800 into a 500 cell is cut to 500 rather than refused.
        cell.setStack(new FluidStack(Fluids.WATER, 800));
        assertEquals(500, cell.amount());
        // Setting EMPTY leaves the cell with no fluid at all.
        cell.setStack(FluidStack.EMPTY);
        assertTrue(cell.fluid().isEmpty());
    }
}
