/*
 * Places a tier-three crusher, loads slots 0 and 1, and applies a tier-four kit through
 * TierUpgrade.apply. It then reads the block entity again at the same position to check the new
 * tier and that both stacks came through.
 */
package com.melnevex.tech.machine.ore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A placed ore machine's tier upgrade, from the launcher's start. */
class OreMachineUpgradeLaunchTest {

    @Test
    void anUpgradedCrusherKeepsItsItems() {
        ServerLevel level = Launcher.start(false).server().overworld();
        BlockPos at = new BlockPos(32, 90, 20);
        level.setBlockAndUpdate(at, OreContent.family(OreMachine.CRUSHER).block(Tier.T3).orElseThrow().get().defaultBlockState());
        var crusher = (OreMachineBlockEntity) level.getBlockEntity(at);
        crusher.slots().setStack(0, new ItemStack(Items.RAW_IRON, 7));
        crusher.slots().setStack(1, new ItemStack(OreContent.CRUSHED.get("iron").get(), 4));

        // The upgrade is applied with no player (null) and the UP face.
        assertTrue(TierUpgrade.apply(level, at, null, Direction.UP, new ItemStack(TierContent.kit(Tier.T4).orElseThrow().get())).upgraded());
        // Fetches the block entity again, so the checks see whatever entity sits at the position
        // after the upgrade.
        var upgraded = (OreMachineBlockEntity) level.getBlockEntity(at);
        assertEquals(Tier.T4, upgraded.tierLevel());
        assertEquals(7, upgraded.slots().stack(0).getCount(), "the raw iron was lost in the upgrade");
        assertEquals(4, upgraded.slots().stack(1).getCount(), "the crushed iron was lost in the upgrade");
        // Clears the machine from the world once the checks pass.
        level.removeBlock(at, false);
    }
}
