/*
 * Checks that a DiskFilesystem holding one 40,000-character file survives
 * DiskFilesystem.STREAM_CODEC. The filesystem is encoded into a buffer bound to the server's
 * registries and must decode equal to what was written.
 */
package com.melnevex.tech.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.Test;

/** A disk's files as they are sent to clients with the disk item. */
class DiskSyncLaunchTest {

    @Test
    void aDiskHoldingOneLongFileCrossesTheWireWhole() {
        Launcher launcher = Launcher.start(false);
        DiskFilesystem.WriteResult written = new DiskFilesystem(64_000).write("log.txt", "x".repeat(40_000));
        // A failed write fails the test with the filesystem's own error as the message.
        assertTrue(written.ok(), written.error());
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                launcher.server().registryAccess(), ConnectionType.NEOFORGE);
        DiskFilesystem.STREAM_CODEC.encode(wire, written.fs());
        assertEquals(written.fs(), DiskFilesystem.STREAM_CODEC.decode(wire));
    }
}
