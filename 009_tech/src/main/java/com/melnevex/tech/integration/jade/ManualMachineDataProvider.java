/*
 * Sends the coal metal former's burn reserve and status to the client under the key
 * melnevex_coal_drive, which ManualMachineProvider reads. Slot 2 of the former's data becomes
 * ticks and slot 11 becomes status; any other block entity adds nothing.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;

/** Server side for the coal-fuelled metal former: burn reserve and status. */
enum ManualMachineDataProvider implements IServerDataProvider<BlockAccessor>
{
    INSTANCE;

    /**
     * ManualMachineProvider uses this as its UID as well.
     */
    static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "machine_drive");

    @Override
    public Identifier getUid() { return UID; }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor)
    {
        if (!(accessor.getBlockEntity() instanceof CoalMetalFormerBlockEntity former)) return;
        CompoundTag fuel = new CompoundTag();
        fuel.putInt("ticks", former.data.get(2));
        fuel.putInt("status", former.data.get(11));
        data.put("melnevex_coal_drive", fuel);
    }
}
