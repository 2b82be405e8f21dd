package com.melnevex.tech.computer;

import com.melnevex.tech.computer.client.DesktopModel;
import com.melnevex.tech.machine.base.MachineMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A computer's screen: the desktop (synced as {@link ComputerSyncPayload} into {@link #desktop}),
 * the host's drive bays and the player's inventory. Input from the screen comes back as
 * {@link ComputerInputPayload} and goes to the host; button 0 is the power switch, other buttons
 * are the host's.
 */
public final class TerminalMenu extends AbstractContainerMenu {
    /**
     * The client allocates this many synced ints; index 0 is read by online() as the power flag.
     */
    public static final int SCREEN_DATA = 3;
    public static final int BAY_X = 8, BAY_Y = 284, BAY_STEP = 20;
    public static final int INVENTORY_X = 48, INVENTORY_Y = 284;

    /** The host on the server; null on the client. */
    private final @Nullable ComputerHost host;
    private final ContainerData data;
    private final int bays;
    /** What the client shows, decoded from the sync updates. */
    public final DesktopModel desktop = new DesktopModel();

    /** The server side. */
    public TerminalMenu(MenuType<?> type, int id, Inventory inventory, ComputerHost host, String label) {
        // The host's own container is passed, so the bay slots edit the host's drives directly.
        this(type, id, inventory, host, host.driveBays(), host.screenData());
    }

    /** The client side, from {@link #writeOpening}. */
    public TerminalMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads back only the bay count that writeOpening writes. The reads here must stay in step
        // with the writes there.
        this(type, id, inventory, null, new SimpleContainer(buf.readVarInt()), new SimpleContainerData(SCREEN_DATA));
    }

    private TerminalMenu(MenuType<?> type, int id, Inventory inventory, @Nullable ComputerHost host,
                         Container driveBays, ContainerData data) {
        super(type, id);
        this.host = host;
        this.data = data;
        this.bays = driveBays.getContainerSize();
        // Bay slots come first (0 to bays-1), then the 36 player slots. quickMoveStack depends on
        // this order.
        for (int bay = 0; bay < bays; bay++) {
            addSlot(new Slot(driveBays, bay, BAY_X, BAY_Y + bay * BAY_STEP) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Defers to the container's placement rule. On the client that container is a
                    // plain SimpleContainer.
                    return container.canPlaceItem(getContainerSlot(), stack);
                }

                @Override
                public int getMaxStackSize() {
                    // A bay holds one item at most.
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    /** What the client needs to build its side: the bay count (the position and label stay on the server). */
    public static void writeOpening(FriendlyByteBuf buf, BlockPos pos, ComputerHost host, String label) {
        buf.writeVarInt(host.driveBays().getContainerSize());
    }

    public @Nullable ComputerHost host() {
        return host;
    }

    /** Whether this screen shows {@code other}, directly or through a console. */
    public boolean owns(ComputerHost other) {
        // Always false on the client, where host is null.
        return host != null && (host == other || host.target() == other);
    }

    public boolean online() {
        // Nonzero means powered. On the client this holds whatever the server last synced, 0 until
        // the first sync.
        return data.get(0) != 0;
    }

    /** One input event from this menu's screen, on the server. */
    public void input(Player player, byte[] event) {
        // Dropped on the client, and when the player may no longer use the host.
        if (host != null && stillValid(player)) host.input(player, event);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons are acted on only on the server.
        if (host == null) return false;
        if (id == 0) {
            // Button 0 never reaches host.button.
            host.toggleMasterPower();
            return true;
        }
        return host.button(player, id);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client never closes the menu on its own; the server decides.
        return host == null || host.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // From a bay, the item goes to the player slots, filling from the end of the range. From
        // the inventory, it goes to the bays only when there are any.
        return MachineMenus.quickMove(slots, index, (stack, i) -> i < bays
                ? moveItemStackTo(stack, bays, bays + 36, true)
                : bays != 0 && moveItemStackTo(stack, 0, bays, false));
    }
}
