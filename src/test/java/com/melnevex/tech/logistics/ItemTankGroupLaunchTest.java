/*
 * Starts the game and places two tier-one item tanks side by side. TankGroup.of, called on one of
 * them, finds a group of both. The group stays offline until one tank's terminal gets power and a
 * tick passes. Once online, the group's item handler spreads an insert over both tanks up to their
 * combined capacity.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Item tanks from the launcher's start: neighbouring tanks form one group that stores only while powered. */
class ItemTankGroupLaunchTest {

    @Test
    void poweredTanksShareTheirContents() {
        Launcher launcher = Launcher.start(false);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", "item_tank_1")));
        ServerLevel level = launcher.server().overworld();
        BlockPos a = new BlockPos(60, 70, 60);
        BlockPos b = a.east();
        level.setBlock(a, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        level.setBlock(b, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        ItemTankBlockEntity first = (ItemTankBlockEntity) level.getBlockEntity(a);
        ItemTankBlockEntity second = (ItemTankBlockEntity) level.getBlockEntity(b);

        // The group is looked up from tank a alone, yet counts both tanks before any tick has run.
        TankGroup group = TankGroup.of(level, a);
        assertNotNull(group);
        assertEquals(2, group.size());
        launcher.tick(1);
        // One tick without any supply leaves the group offline.
        assertFalse(group.online(), "no power, no storage");

        // Only the first tank gets power, yet after the tick the whole group reports online.
        first.terminal.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        launcher.tick(1);
        assertTrue(group.online());
        // Asks for room plus 5. Exactly room is accepted and the extra 5 are refused, so each tank
        // ends filled to its own capacity.
        int room = first.capacity() + second.capacity();
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(room, group.items(level).insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), room + 5, tx));
            tx.commit();
        }
        assertEquals(first.capacity(), first.used());
        assertEquals(second.capacity(), second.used());
    }
}
