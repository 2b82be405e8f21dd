/*
 * Builds the dashboard menu for a pipe controller in three ways: by decoding an opening payload,
 * on the server around live ContainerData and the block position, or from endpoint and route lists
 * already in hand. The eight live numbers travel through data slots and are read back by the index
 * constants below. The endpoint and route lists are fixed when the menu opens. On the server,
 * writeSnapshot must write the payload fields in exactly the order the payload constructor reads
 * them: position, endpoint count and entries, then route count and entries.
 */
package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Dashboard for a {@link PipeController}: the controller's live state plus the
 * endpoints it can move items between and the routes that say where they may go.
 */
public final class ItemControllerMenu extends AbstractContainerMenu {
    public static final int WIDTH = 240, HEIGHT = 196;

    /** Endpoints a menu dashboard can show at once; more are truncated. */
    public static final int MAX_ENDPOINTS = 12;

    /**
     * One endpoint row: an icon stack that may be empty, a display name of at most 64 chars, and
     * whether the endpoint is a tank.
     */
    public record Shown(ItemStack icon, String name, boolean tank) {}

    /**
     * In a snapshot, from and to already hold display names, because writeSnapshot resolves them
     * through nameOf; the filter is capped at 128 chars.
     */
    public record ShownRoute(String from, String to, String filter, int perSecond) {}

    /**
     * Indices into the data slots; DATA_COUNT must stay one past the highest index, since it sizes
     * the client container and is checked against the server's data.
     */
    public static final int STATUS = 0;
    /** Watts live as deciwatts so the 0.1-granular draw fits an int. */
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int ENDPOINTS = 5;
    public static final int ROUTES = 6;
    public static final int MOVED = 7;
    public static final int DATA_COUNT = 8;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<Shown> endpoints;
    private final List<ShownRoute> routes;

    /** Read both snapshot lists from the opening payload. */
    public ItemControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Both payload factories share one decoder and differ only in menu type, which is what
        // fluid() later tests.
        this(LogisticsContent.CONTROLLER_MENU.get(), id, buf);
    }

    public static ItemControllerMenu fluid(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new ItemControllerMenu(LogisticsContent.FLUID_CONTROLLER_MENU.get(), id, buf);
    }

    private ItemControllerMenu(MenuType<?> type, int id, RegistryFriendlyByteBuf buf) {
        super(type, id);
        // The position is read and discarded only to advance the buffer; removing this read would
        // shift every later field.
        buf.readBlockPos(); // the controller this snapshot was taken from
        // At most MAX_ENDPOINTS, because writeSnapshot caps the count before writing it.
        int n = buf.readVarInt();
        endpoints = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // OPTIONAL codec: a block without an item form arrives as an empty stack.
            endpoints.add(new Shown(
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readUtf(64), buf.readBoolean()));
        }
        int r = buf.readVarInt();
        routes = new ArrayList<>(r);
        for (int i = 0; i < r; i++) {
            routes.add(new ShownRoute(buf.readUtf(64), buf.readUtf(64), buf.readUtf(128), buf.readVarInt()));
        }
        // Client values start at zero until the data slots sync. NULL access makes stillValid fall
        // back to true.
        data = new SimpleContainerData(DATA_COUNT);
        access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server side: read the live state off the opened block entity. */
    public ItemControllerMenu(int id, Inventory inv, ContainerData data, BlockPos pos) {
        this(LogisticsContent.CONTROLLER_MENU.get(), id, inv, data, pos);
    }

    public ItemControllerMenu(MenuType<?> type, int id, Inventory inv, ContainerData data, BlockPos pos) {
        super(type, id);
        this.data = data;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        this.endpoints = List.of();
        this.routes = List.of();
        // Throws if the supplied data has fewer than DATA_COUNT slots. The lists stay empty here
        // because the snapshot reaches the client only through the payload.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    /** Menu built from snapshot lists already in hand. */
    public ItemControllerMenu(int id, List<Shown> endpoints, List<ShownRoute> routes, ContainerData data) {
        this(LogisticsContent.CONTROLLER_MENU.get(), id, endpoints, routes, data);
    }

    public ItemControllerMenu(MenuType<?> type, int id, List<Shown> endpoints, List<ShownRoute> routes,
            ContainerData data) {
        super(type, id);
        this.data = data;
        // NULL access means stillValid always returns true for a menu built this way.
        this.access = ContainerLevelAccess.NULL;
        this.endpoints = endpoints;
        this.routes = routes;
        addDataSlots(data);
    }

    /** Write the snapshot the constructor above reads. */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, PipeController controller, BlockPos pos) {
        buf.writeBlockPos(pos);
        List<ItemControllerBlockEntity.Endpoint> all = controller.endpoints();
        // Truncates, so a controller with 15 endpoints writes 12 and drops the last three.
        int n = Math.min(MAX_ENDPOINTS, all.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            var e = all.get(i);
            // An unknown block id resolves to the registry default, whose item form is empty; the
            // OPTIONAL codec on the next line accepts that empty stack.
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(e.block()));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, new ItemStack(block.asItem()));
            String label = controller.label(e.id());
            // Falls back to the raw id when no label is set. The 64 limit matches the reader, and
            // a longer string fails to encode.
            buf.writeUtf(label.isEmpty() ? e.id() : label, 64);
            buf.writeBoolean(e.tank());
        }
        List<ItemControllerMenu.ShownRoute> routes = controller.shownRoutes();
        // Unlike endpoints, routes are written uncapped.
        buf.writeVarInt(routes.size());
        for (var r : routes) {
            buf.writeUtf(nameOf(controller, r.from()), 64);
            buf.writeUtf(nameOf(controller, r.to()), 64);
            buf.writeUtf(r.filter(), 128);
            buf.writeVarInt(r.perSecond());
        }
    }

    private static String nameOf(PipeController controller, String ref) {
        String label = controller.label(ref);
        return label.isEmpty() ? ref : label;
    }

    /** Whether this dashboard is the fluid controller's, not the items one. */
    public boolean fluid() {
        return getType() == LogisticsContent.FLUID_CONTROLLER_MENU.get();
    }

    public List<Shown> endpoints() {
        return endpoints;
    }

    public List<ShownRoute> routes() {
        return routes;
    }

    public ItemControllerBlockEntity.Status status() {
        ItemControllerBlockEntity.Status[] values = ItemControllerBlockEntity.Status.values();
        // Clamping keeps a bad ordinal in range: -1 maps to the first status and a too-large value
        // maps to the last.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    public float watts() {
        // For example, 125 deciwatts reads as 12.5 W.
        return data.get(DECIWATTS) / 10f;
    }

    public int storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    /**
     * This is the live total, which can exceed endpoints().size() because that list stops at
     * MAX_ENDPOINTS.
     */
    public int endpointCount() {
        return data.get(ENDPOINTS);
    }

    public int routeCount() {
        return data.get(ROUTES);
    }

    public int moved() {
        return data.get(MOVED);
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block entity is no longer a PipeController or the player is
        // more than 8 blocks (64 squared) from the block centre.
        return access.evaluate(
                (level, pos) -> level.getBlockEntity(pos) instanceof PipeController
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
