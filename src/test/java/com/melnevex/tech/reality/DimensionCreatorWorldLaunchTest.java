package com.melnevex.tech.reality;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The dimension creator from the launcher's start: given only a name and charged by the server's ticks, it makes its world from its own tick. */
class DimensionCreatorWorldLaunchTest {

    @Test
    void aChargedCreatorMakesItsWorldAsTheServerTicks() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(84, 70, 84);
        level.setBlock(pos, RealityContent.DIMENSION_CREATOR.get().defaultBlockState(), 3);
        DimensionCreatorBlockEntity creator = (DimensionCreatorBlockEntity) level.getBlockEntity(pos);
        List<ResourceKey<Level>> made = new ArrayList<>();
        try {
            creator.core().setStack(0, new ItemStack(RealityContent.WORLD_CORES.getFirst().get()));
            // The back terminal's store is filled to CAPACITY_MJ, so charging needs no supply.
            creator.powerTerminal(level.getBlockState(pos).getValue(AbstractFurnaceBlock.FACING).getOpposite())
                    .setStoredMillijoules(DimensionCreatorBlockEntity.CAPACITY_MJ);
            creator.call("set", List.of("Ticked World")); // the size, terrain and climate stay at their defaults
            creator.call("create", List.of());
            // Copied before the ticks so the new world is found as the difference.
            List<ResourceKey<Level>> before = List.copyOf(launcher.server().levelKeys());
            // The charge fills on the tick the world is made; the next shows the creator idle again.
            long ticks = DimensionCreatorBlockEntity.cost(1) * 1000 / (DimensionCreatorBlockEntity.CHARGE_MW / 20) + 2;
            // cost(1) * 1000 over CHARGE_MW / 20 per tick counts the charging ticks at 20 a
            // second; the 2 extra are the tick it fills and the next.
            launcher.tick((int) ticks);
            made.addAll(launcher.server().levelKeys());
            made.removeAll(before);
            Map<?, ?> status = (Map<?, ?>) creator.call("status", List.of());
            assertEquals("", status.get("problem"));
            assertEquals("idle", status.get("status"));
            assertEquals(1, made.size(), "worlds made: " + made);
            // The key path starts with the folded name; a suffix may follow.
            assertTrue(made.getFirst().identifier().getPath().startsWith("ticked_world"), made.toString());
        } finally {
            // Runs even if a check fails, so the creator never stays placed.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // Each world this test made is deleted by command, and only those.
            made.forEach(key -> launcher.run("hardhoofportals delete " + key.identifier()));
        }
    }
}
