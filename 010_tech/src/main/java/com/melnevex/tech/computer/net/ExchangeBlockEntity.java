package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.host.HostedExchange;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Block entity of an exchange: a kernel-hosted node whose network card faces out of the back of
 * the block and whose power comes in from below.
 */
public final class ExchangeBlockEntity extends BlockEntity implements NetHost, MachinePowerInfo {

    /**
     * Constant in milliwatts, matching the units of the power readouts below.
     */
    public static final long MILLIWATTS = 10_000L;

    /* Standalone until onLoad attaches it to the server's kernel registry. */
    private HostedExchange host = KernelRegistry.alone(new HostedExchange(), this);
    private boolean unloading;

    public ExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.EXCHANGE_ENTITY.get(), pos, state);
    }

    /** The side the network line leaves from: the back face. */
    private Direction line() {
        return getBlockState().getValue(ExchangeBlock.FACING).getOpposite();
    }

    /**
     * Ticks the host itself only while no kernel has joined it, and keeps the LIT state in step
     * with whether the host runs.
     */
    public void serverTick(ServerLevel level) {
        // A joined host is ticked by its kernel, so ticking it here as well would run it twice in
        // one server tick.
        if (!KernelRegistry.joined(host)) host.tickAlone();
        boolean on = host.running();
        BlockState state = getBlockState();
        if (state.getValue(ExchangeBlock.LIT) != on) {
            // Flag 3 updates neighbours and sends the change to clients, so the lamp face follows
            // the host's running state.
            level.setBlock(worldPosition, state.setValue(ExchangeBlock.LIT, on), 3);
        }
        if ((level.getGameTime() % 20) == 0) setChanged(); // periodically mark dirty so the host state gets saved
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // The registry may hand back a different host than the standalone one, so the field is
            // replaced with whatever attach returns.
            host = KernelRegistry.of(server.getServer()).attach(this, host);
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Set before detaching so the setRemoved call that follows a chunk unload only detaches
        // and does not remove the host from the registry.
        unloading = true;
        if (level instanceof ServerLevel server) {
            KernelRegistry.of(server.getServer()).detach(this, host);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only a real removal, such as the block being broken, drops the host; an unload leaves it
        // registered so it can be attached again on reload.
        if (!unloading && level instanceof ServerLevel server) {
            KernelRegistry.of(server.getServer()).remove(this, host);
        }
    }

    public HostedExchange host() {
        return host;
    }

    public @Nullable ExchangeCore core() {
        return host.core();
    }

    public boolean running() {
        return host.running();
    }

    /** Power is taken only through the bottom face. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        return side == Direction.DOWN ? host.power() : null;
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // A null face means every card is asked for, as a walk over a host segment does; any side
        // other than the back has no card.
        if (face != null && face != line()) return List.of();
        return host.card();
    }

    // Power readouts delegate to the host's supply.
    @Override
    public int supplyMillivolts() {
        return host.power().supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return host.power().currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return host.power().powerMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return host.power().storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return host.power().capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return host.power().powerStatus();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        host.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Once a kernel has joined the host, the kernel's state takes priority, and reloading
        // block data over it would undo its progress.
        if (!KernelRegistry.joined(host)) host.load(in);
    }

}
