/*
 * Copies a block entity's power readings into the server data that Jade sends to the client, under
 * the key held in DATA. MachinePowerProvider reads them back by the same field names. A block
 * entity that does not implement MachinePowerInfo adds nothing, so the client finds no key and
 * draws no power lines.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.electricity.MachinePowerInfo;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;

/** Server side: copies the power interface into a synced compound. */
enum MachinePowerDataProvider implements IServerDataProvider<BlockAccessor>
{
    INSTANCE;

    /**
     * MachinePowerProvider.getUid also returns this value, so the server data and the tooltip
     * share one identifier.
     */
    static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "machine_power");
    static final String DATA = "melnevex_power";

    @Override
    public Identifier getUid() { return UID; }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor)
    {
        if (!(accessor.getBlockEntity() instanceof MachinePowerInfo machine)) return;
        CompoundTag power = new CompoundTag();
        power.putInt("mv", machine.supplyMillivolts());
        power.putInt("ma", machine.currentMilliamps());
        power.putLong("mw", machine.powerMilliwatts());
        power.putLong("stored", machine.storedMillijoules());
        power.putLong("capacity", machine.capacityMillijoules());
        power.putString("status", machine.powerStatus());
        data.put(DATA, power);
    }
}
