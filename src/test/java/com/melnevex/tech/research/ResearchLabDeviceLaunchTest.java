package com.melnevex.tech.research;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The research lab from the launcher's start: its device answers only for a lab with an owner, and lists every research. */
class ResearchLabDeviceLaunchTest {

    @Test
    void ownedLabListsResearchAndRefusesUnknownOnes() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(160, 70, 160);
        level.setBlock(pos, ResearchContent.RESEARCH_LAB.get().defaultBlockState(), 3);
        ResearchLabBlockEntity lab = (ResearchLabBlockEntity) level.getBlockEntity(pos);

        DeviceException noOwner = assertThrows(DeviceException.class, () -> lab.device.call("list", List.of()));
        assertTrue(noOwner.getMessage().contains("no owner"));

        lab.setOwner(launcher.player());
        List<?> all = (List<?>) lab.device.call("list", List.of());
        assertEquals(Research.all().size(), all.size());
        assertEquals("digital_logic", ((Map<?, ?>) all.getFirst()).get("id"));
        assertThrows(DeviceException.class, () -> lab.device.call("start", List.of("alchemy")));
    }
}
