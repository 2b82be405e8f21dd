package com.melnevex.tech.reality;

import com.melnevex.tech.machine.base.MachineMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The screen of a reality machine with no slots, only its readings (the machine's {@code data}):
 * the matter printer's and the zone projector's.
 */
public abstract class RealityReadingsMenu<S extends Enum<S>> extends AbstractContainerMenu {

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final S[] statuses;
    private final Class<? extends BlockEntity> machine;

    /**
     * With {@code pos} null, the client side: blank readings the server fills in, and no level to
     * check; otherwise the server's, over the machine's own readings.
     */
    protected RealityReadingsMenu(MenuType<?> type, int id, Inventory inventory, @Nullable ContainerData data,
                                  @Nullable BlockPos pos, int count, S[] statuses, Class<? extends BlockEntity> machine) {
        super(type, id);
        // The client starts with zeroed readings of the right count, which the server's data slots
        // then overwrite.
        this.data = data == null ? new SimpleContainerData(count) : data;
        // On the client there is no position, so stillValid has no level or block to check
        // against.
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inventory.player.level(), pos);
        this.statuses = statuses;
        this.machine = machine;
        // This throws when the data has fewer than count values, so a machine's data and its
        // menu's count must agree.
        checkContainerDataCount(this.data, count);
        addDataSlots(this.data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public S status() {
        // The clamp keeps a bad ordinal from indexing past the enum; it falls to the last or the
        // first status.
        return statuses[Math.clamp(get(0), 0, statuses.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, machine);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
