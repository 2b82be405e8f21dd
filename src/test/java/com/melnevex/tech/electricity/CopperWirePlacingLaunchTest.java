package com.melnevex.tech.electricity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.CoreItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

import org.junit.jupiter.api.Test;

/** Held copper wire used on a block, from the launcher's start. */
class CopperWirePlacingLaunchTest {

    @Test
    void wireUsedOnTopOfStoneIsLaidOnIt() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos stone = new BlockPos(168, 70, 160);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        ItemStack wire = new ItemStack(CoreItems.COPPER_WIRE.get(), 3);
        try {
            // The stand-in has no use-on-block path of its own, so the event the game posts after the block declined is posted here.
            NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(launcher.player(), level, stone, wire, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK));
            assertTrue(level.getBlockState(stone.above()).is(ElectricityContent.COPPER_WIRE.get()), "no wire on top of the stone");
            assertTrue(level.getBlockState(stone).is(Blocks.STONE));
            assertEquals(2, wire.getCount());
        } finally {
            level.removeBlock(stone.above(), false);
            level.removeBlock(stone, false);
        }
    }
}
