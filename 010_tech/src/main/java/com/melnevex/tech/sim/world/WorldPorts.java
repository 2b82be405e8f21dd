package com.melnevex.tech.sim.world;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricNode;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.PowerNet;
import com.melnevex.tech.sim.WireNet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A {@link WireNet.Ports} backed by live capability reads: a port load is whatever electric load the block at
 * the port exposes.
 *
 * <p>A port with no load there accepts nothing.
 */
final class WorldPorts implements WireNet.Ports {

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    /**
     * Set by on() before each resolve. If it is null, nodes are looked up with no side.
     */
    private @Nullable WireNet wire;

    WorldPorts(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    /** The net being resolved — its port list gives each port's feed side. */
    WorldPorts on(WireNet net) {
        this.wire = net;
        return this;
    }

    private @Nullable ElectricLoad load(long key) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) return null;
        BlockPos pos = BlockPos.of(key);
        // Both checks keep a capability lookup from loading or generating a chunk just to read a
        // port.
        if (!level.isLoaded(pos) || !level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return null; // unloaded at the port
        }
        Integer side = wire == null ? null : wire.portLoads().get(key);
        ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, pos,
                side == null ? null : Direction.from3DDataValue(side));
        return node instanceof ElectricLoad load ? load : null;
    }

    @Override
    public PowerNet.@Nullable Load read(long key) {
        ElectricLoad load = load(key);
        return load == null ? null : new PowerNet.Load(key, load.resistanceMilliohms(),
                load.requestedMilliamps(24_000));
    }

    @Override
    public void accept(long key, ElectricSupply supply) {
        ElectricLoad load = load(key);
        if (load != null) load.acceptElectricity(supply);
        // With no load at the port, the supply is dropped.
    }
}
