/*
 * Places a dimension creator and drives it only through call with the device verbs set, create and
 * status. It checks that an unknown climate and a missing core are refused, and that a core of the
 * right size lets create return the cost. After one tick, status shows the folded name and terrain
 * and NO_POWER, since no supply is wired. Once created, set is refused.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The dimension creator from the launcher's start: set up by its device calls, it charges only with a core big enough. */
class DimensionCreatorLaunchTest {

    @Test
    void coreCapsTheWorldAndCreateStartsCharging() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(80, 70, 80);
        level.setBlock(pos, RealityContent.DIMENSION_CREATOR.get().defaultBlockState(), 3);
        DimensionCreatorBlockEntity creator = (DimensionCreatorBlockEntity) level.getBlockEntity(pos);

        // An unknown climate throws, and the message lists the accepted names.
        DeviceException hot = assertThrows(DeviceException.class, () -> creator.call("set", List.of("x", 3, "flat", "hot")));
        assertEquals("no climate 'hot'; try planet, frozen, cold, temperate, warm, tropical", hot.getMessage());
        // Sets name, size 3, terrain and climate; the padded " Hills " is accepted.
        assertEquals(true, creator.call("set", List.of("My World!", 3, " Hills ", "cold")));
        DeviceException noCore = assertThrows(DeviceException.class, () -> creator.call("create", List.of()));
        assertTrue(noCore.getMessage().contains("no world core"));

        WorldCoreItem small = RealityContent.WORLD_CORES.get(1).get(); // world_core_2: worlds up to size 4
        creator.core().setStack(0, new ItemStack(small));
        // With a core, create answers with the cost for size 3.
        assertEquals(DimensionCreatorBlockEntity.cost(3), creator.call("create", List.of()));
        // One tick lets the creator update the status that call reports.
        launcher.tick(1);
        Map<?, ?> status = (Map<?, ?>) creator.call("status", List.of());
        // "My World!" comes back folded to "my_world", and " Hills " as "hills".
        assertEquals("my_world", status.get("name"));
        assertEquals("hills", status.get("terrain"));
        assertEquals("no_power", status.get("status"), "charging needs a supply at the back");
        // With creation under way, set is refused.
        assertThrows(DeviceException.class, () -> creator.call("set", List.of("other")));
    }
}
