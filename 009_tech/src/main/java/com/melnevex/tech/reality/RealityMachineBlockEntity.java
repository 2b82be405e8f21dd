package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * What the dimension creator, the matter printer and the zone projector share: their store of
 * power fed at the back, their id on the device bus, their name, and the lamp (LIT) that shows work.
 */
public abstract class RealityMachineBlockEntity extends BlockEntity implements MenuProvider, Device, FurnaceMachineBlock.Ticking {

    protected final MachinePower power;
    /** The block's id ("matter_printer"), which is also the device's kind, and the device's name. */
    private final String kind, title;
    /**
     * A newly placed machine gets a fresh id; loading replaces it with the saved one, so the id
     * outlives reloads.
     */
    private String deviceId = DeviceIds.fresh();

    protected RealityMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                        MachinePower power, String kind, String title) {
        super(type, pos, state);
        this.power = power;
        this.kind = kind;
        this.title = title;
    }

    /** Power comes in at the back. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Every other side gets null, so cables connect only at the back.
        return FurnaceMachineBlock.isBack(getBlockState(), side) ? power : null;
    }

    protected void showLit(ServerLevel level, BlockState state, boolean lit) {
        FurnaceMachineBlock.showLit(level, worldPosition, state, lit);
    }

    /** The answer to "status": starts with the status, the machine adds its readings. */
    protected static Map<String, Object> status(Enum<?> status) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The enum name is lower-cased: NO_POWER becomes "no_power". The map keeps insertion
        // order, so status comes first.
        out.put("status", status.name().toLowerCase(Locale.ROOT));
        return out;
    }

    protected DeviceException noSuchOp(String op) {
        // For example: "the matter printer has no operation 'spin'".
        return new DeviceException("the " + title.toLowerCase(Locale.ROOT) + " has no operation '" + op + "'");
    }

    @Override
    public DeviceInfo info() {
        return new DeviceInfo(deviceId, kind, title);
    }

    @Override
    public Component getDisplayName() {
        // The kind is also the language key suffix: "block.melnevex_tech.matter_printer".
        return Component.translatable("block.melnevex_tech." + kind);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putString("DeviceId", deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // With no saved id, the fresh one from construction stays.
        deviceId = in.getStringOr("DeviceId", deviceId);
    }
}
