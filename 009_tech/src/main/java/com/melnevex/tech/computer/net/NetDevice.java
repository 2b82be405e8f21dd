package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A router or an exchange on the data cable: it names itself to the bus and takes no calls. */
record NetDevice(DeviceInfo info) implements Device {

    NetDevice(String kind, String label, BlockPos pos) {
        // The id joins the kind with the packed block position in hex, so two devices of one kind
        // at different blocks get different ids.
        this(new DeviceInfo(kind + "@" + Long.toHexString(pos.asLong()), kind, label));
    }

    @Override
    public List<OpSpec> ops() {
        return List.of();
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Every call fails, since ops() lists none.
        throw new DeviceException("the " + info.kind() + " has no operation '" + op + "'");
    }
}
