/*
 * Calls TierFirsts.showpiece at T4 twice for the launcher's player. The first call returns a first
 * with an announcement and adds a TierFirstsPayload to PacketDistributor.SENT; the second comes
 * back empty. With the ANNOUNCE game rule off, a first at T5 still comes back but with a null
 * announcement. The finally block sets the rule back to true so it does not carry past this test.
 */
package com.melnevex.tech.tier;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Tier firsts on the launcher's server: banked once, sent to their maker, announced only while the game rule says so. */
class TierFirstsLaunchTest {

    @Test
    void aShowpieceIsBankedOnceSentToItsMakerAndAnnouncedByTheRule() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        try {
            // The list's size before the call marks where the packets sent by this test begin.
            int sent = PacketDistributor.SENT.size();
            var first = TierFirsts.showpiece(level, player.getUUID(), "Tester", Tier.T4);
            assertTrue(first.isPresent() && first.get().announcement() != null, "the first showpiece was not announced");
            assertTrue(TierFirsts.showpiece(level, player.getUUID(), "Tester", Tier.T4).isEmpty(), "the same showpiece was reached twice");
            // Only the entries added since the first call are searched, so older packets in SENT
            // can't satisfy the check.
            assertTrue(PacketDistributor.SENT.subList(sent, PacketDistributor.SENT.size()).stream().anyMatch(TierFirstsPayload.class::isInstance),
                    "the maker was not sent the first");

            level.getGameRules().set(TierFirsts.ANNOUNCE, false, launcher.server());
            // T5 is used because T4 was already banked and would come back empty.
            assertNull(TierFirsts.showpiece(level, player.getUUID(), "Tester", Tier.T5).orElseThrow().announcement(),
                    "a first was announced with the rule off");
        } finally {
            level.getGameRules().set(TierFirsts.ANNOUNCE, true, launcher.server());
        }
    }
}
