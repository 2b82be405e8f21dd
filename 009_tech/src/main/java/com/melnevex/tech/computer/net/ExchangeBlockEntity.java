/*
 * Runs a network exchange as a block entity. On its first server tick it builds an ExchangeCore
 * around a promiscuous Nic. That Nic's only segment is the grid touching the side opposite the
 * block's facing. Each tick the power store decides whether the exchange runs. The core joins or
 * leaves the server backbone only when that state flips, and it is ticked while running. The LIT
 * property mirrors the state. Only the power store, the exchange id and the hardware string are
 * saved; the core and the running flag are rebuilt after a load.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class ExchangeBlockEntity extends BlockEntity implements NetHost, MachinePowerInfo {

    /**
     * Draw handed to power.run every tick; its boolean result is the running state.
     */
    public static final long MILLIWATTS = 10_000;

    /**
     * Own power store, offered to cables only through powerTerminal on the bottom face and read
     * back by the MachinePowerInfo getters.
     */
    private final MachinePower power = new MachinePower(40_000, 1000);

    /**
     * Key the Book turns into a stable exchange number; replaced by the saved value in
     * loadAdditional.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * nextInt(1 << 24) gives 0..16777215, which always formats as six lowercase hex digits, e.g.
     * 255 becomes "0000ff".
     */
    private String hw = String.format(Locale.ROOT, "%06x",
            ThreadLocalRandom.current().nextInt(1 << 24));

    /**
     * Null until the first serverTick, and nulled again on load so it is rebuilt with the loaded
     * id and hardware string.
     */
    private @Nullable ExchangeCore core;
    private boolean running;

    public ExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.EXCHANGE_ENTITY.get(), pos, state);
    }

    private Direction line() { return getBlockState().getValue(ExchangeBlock.FACING).getOpposite(); }

    /** Lazily builds the exchange core, whose NIC sits on the grid at the line side. */
    private ExchangeCore core(ServerLevel level) {
        // The suppliers read this.level on every call rather than capturing the argument, so with
        // no server level the Nic sees a null level and no segments. With no grid on the line side
        // it also has no segments.
        if (core == null) {
            Nic nic = new Nic(hw, true,
                    () -> this.level instanceof ServerLevel l ? l : null,
                    () -> {
                        if (!(this.level instanceof ServerLevel l)) return List.of();
                        Grid grid = DataNetwork.at(l, worldPosition.relative(line()));
                        return grid == null ? List.of() : List.of(grid);
                    });
            // The core shares the server-wide backbone and uses the persistent PublicAddresses as
            // its Book; its number comes from id.
            MinecraftServer server = level.getServer();
            core = new ExchangeCore(
                    nic,
                    PublicAddresses.backbone(server),
                    PublicAddresses.of(server),
                    id);
        }
        return core;
    }

    public void serverTick(ServerLevel level) {
        ExchangeCore c = core(level);
        boolean on = power.run(MILLIWATTS);
        // Join and leave happen only on transitions, so an unpowered exchange stays off the
        // backbone and other exchanges stop forwarding to it.
        if (on != running) {
            running = on;
            c.online(on);
        }
        if (on) c.tick();

        BlockState state = getBlockState();
        // The block is rewritten only when LIT differs, avoiding a block update on every tick.
        if (state.getValue(ExchangeBlock.LIT) != on)
            level.setBlock(worldPosition, state.setValue(ExchangeBlock.LIT, on), Block.UPDATE_ALL);
        // Marks the entity for saving once every 20 game ticks, so the changing power store gets
        // written.
        if (level.getGameTime() % 20 == 0) setChanged();
    }

    public @Nullable ExchangeCore core() { return core; }
    public boolean running() { return running; }

    /** A removed exchange leaves the backbone. */
    @Override
    public void setRemoved() {
        if (core != null) core.online(false);
        running = false;
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // An unloaded exchange leaves the backbone.
        if (core != null) core.online(false);
        running = false;
        super.onChunkUnloaded();
    }

    /**
     * Any side but DOWN, including a null side, gets no power terminal.
     */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        return side == Direction.DOWN ? power : null;
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // A stopped exchange exposes no Nic, so NetFabric.members finds nothing on it; a null face
        // means any face.
        if (!running || core == null) return List.of();
        if (face != null && face != line()) return List.of();
        return List.of(core.nic());
    }

    @Override public int supplyMillivolts() { return power.supplyMillivolts(); }
    @Override public int currentMilliamps() { return power.currentMilliamps(); }
    @Override public long powerMilliwatts() { return power.powerMilliwatts(); }
    @Override public long storedMillijoules() { return power.storedMillijoules(); }
    @Override public long capacityMillijoules() { return power.capacityMillijoules(); }
    @Override public String powerStatus() { return power.powerStatus(); }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putString("ExchangeId", id);
        out.putString("Hw", hw);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // A missing key keeps the random value made at construction.
        id = in.getStringOr("ExchangeId", id);
        hw = in.getStringOr("Hw", hw);
        // The leases survive (they are in the book); the running state does not.
        if (core != null) core.online(false);
        // With core null and running false, the next powered tick rebuilds the core and sees a
        // flip, so it rejoins the backbone.
        core = null;
        running = false;
    }
}
