// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what this project calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload kind, named by its id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
