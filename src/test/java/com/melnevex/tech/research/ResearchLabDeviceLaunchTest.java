/*
 * Places research labs through a helper and drives their device with "list", "start" and "bundle".
 * A lab with no owner is refused with a message naming "no owner". Once owned, it lists as many
 * entries as Research.all, with digital_logic first, and refuses the unknown "alchemy". The second
 * test grants each research in turn in the server's ledger and checks that its bundle is keyed by
 * exactly the expected program names. It then trims the player's done set back to what it held
 * before.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The research lab from the launcher's start: its device answers only for a lab with an owner, lists every research and hands over a finished one's bundle. */
class ResearchLabDeviceLaunchTest {

    /**
     * Sets the lab with flag 3 and casts the block entity found at that spot, so it relies on the
     * lab block creating a ResearchLabBlockEntity.
     */
    private static ResearchLabBlockEntity placed(Launcher launcher, BlockPos pos) {
        ServerLevel level = launcher.server().overworld();
        level.setBlock(pos, ResearchContent.RESEARCH_LAB.get().defaultBlockState(), 3);
        return (ResearchLabBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void ownedLabListsResearchAndRefusesUnknownOnes() {
        Launcher launcher = Launcher.start(false);
        ResearchLabBlockEntity lab = placed(launcher, new BlockPos(160, 70, 160));

        DeviceException noOwner = assertThrows(DeviceException.class, () -> lab.device.call("list", List.of()));
        assertTrue(noOwner.getMessage().contains("no owner"));

        lab.setOwner(launcher.player());
        List<?> all = (List<?>) lab.device.call("list", List.of());
        assertEquals(Research.all().size(), all.size());
        // Each listed entry is a map, and the first one's "id" must be digital_logic.
        assertEquals("digital_logic", ((Map<?, ?>) all.getFirst()).get("id"));
        assertThrows(DeviceException.class, () -> lab.device.call("start", List.of("alchemy")));
    }

    @Test
    void finishedResearchHandsOverOneProgramForEachThingItNames() {
        Launcher launcher = Launcher.start(false);
        ResearchLabBlockEntity lab = placed(launcher, new BlockPos(162, 70, 160));
        lab.setOwner(launcher.player());
        ResearchLedger ledger = ResearchLedger.of(launcher.server());
        Set<String> done = ledger.player(launcher.player().getUUID()).done();
        // A copy of the done set taken before any grant, kept so the grants below can be removed
        // from done at the end.
        Set<String> before = new HashSet<>(done);

        // Each research id maps to the exact set of program names its bundle must hold; an id
        // missing from this map would give null and fail the comparison.
        Map<String, Set<String>> expected = Map.of(
                "digital_logic", Set.of("not.volt", "and.volt", "or.volt", "xor.volt", "blinker.volt"),
                "microcontroller_1k", Set.of("counter.volt", "delay.volt", "latch.volt"),
                "microcontroller_4k", Set.of("watch.volt", "run.volt"),
                "automation", Set.of("sort.volt", "report.volt"),
                "networking", Set.of("nameserver.volt", "lookup.volt", "chat.volt"));
        for (Research r : Research.all()) {
            // Granting first makes the research finished for this player, which the "bundle" call
            // asks for.
            ledger.grant(launcher.player().getUUID(), r.id());
            assertEquals(expected.get(r.id()), ((Map<?, ?>) lab.device.call("bundle", List.of(r.id()))).keySet(), r.id());
        }
        // Drops from done every id that was not there before, undoing the grants made in the loop.
        done.retainAll(before);
    }
}
