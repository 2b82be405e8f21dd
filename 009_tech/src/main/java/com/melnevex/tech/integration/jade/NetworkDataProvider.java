/*
 * Collects network information for a block position on the server: the name NetworkNames holds for
 * it and, when a device capability is present there, the device's id and kind. The compound goes
 * under DATA only when it holds at least one entry. NetworkProvider reads it with an empty
 * default.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.bus.NetworkNames;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;

/**
 * Server side: for any block position with a network name and/or a device, copy the network
 * name, the device id and its kind.
 */
enum NetworkDataProvider implements IServerDataProvider<BlockAccessor>
{
    INSTANCE;

    static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "network");
    static final String DATA = "melnevex_network";

    @Override
    public Identifier getUid() { return UID; }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor)
    {
        // Both lookups below need a ServerLevel, so on any other level nothing is written.
        if (!(accessor.getLevel() instanceof ServerLevel level)) return;
        CompoundTag out = new CompoundTag();
        String name = NetworkNames.get(level, accessor.getPosition());
        if (name != null) out.putString("name", name);
        Device device = level.getCapability(DeviceCapabilities.DEVICE, accessor.getPosition(), null);
        if (device != null)
        {
            out.putString("id", device.info().id());
            out.putString("kind", device.info().kind());
        }
        // A position with a name but no device writes only name; with neither, the key is left out
        // entirely.
        if (!out.isEmpty()) data.put(DATA, out);
    }
}
