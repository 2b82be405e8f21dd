package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The item controller: moves items along the item pipes touching it, between the blocks plugged
 * into those pipes (its endpoints), by routes: from one endpoint to another, optionally filtered,
 * at so many items a second. Routes are set from a computer on the bus. It runs on power from its
 * back; without power nothing moves.
 */
public final class ItemControllerBlockEntity extends RouteControllerBlockEntity {

    /** A block plugged into the controller's pipes: its id, its block, whether it is a tank, where. */
    public record Endpoint(String id, String block, boolean tank, BlockPos pos, Direction face) {}

    /** What the controller is doing. */
    public enum Status { MOVING, READY, NO_PIPES, NO_POWER }

    /** What moving one item costs, in millijoules. */
    public static final long MJ_PER_ITEM = 20;

    public ItemControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.CONTROLLER_ENTITY.get(), pos, state,
                "item controller", "what it moved", "filter, per_second");
    }

    /** The id an endpoint at {@code pos} goes by: stable for the position. */
    public static String endpointId(BlockPos pos) {
        // Masking drops the sign bit, so the base-36 number has no minus sign. The same position
        // always gives the same id.
        return "e" + Long.toString(pos.asLong() & Long.MAX_VALUE, 36);
    }

    // ---- endpoints and routes ---------------------------------------------------------------------

    @Override
    public List<Endpoint> endpoints() {
        List<Endpoint> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) return out;
        // One grid can touch several sides of the controller; each grid is walked only once.
        List<Grid> seen = new ArrayList<>();
        for (Direction d : Direction.values()) {
            Grid grid = GridManager.of(server).get(LogisticsGrids.ITEM_PIPES, worldPosition.relative(d));
            if (grid == null || seen.contains(grid)) continue;
            seen.add(grid);
            LongIterator it = grid.nodes().iterator();
            while (it.hasNext()) {
                BlockPos pipe = BlockPos.of(it.nextLong());
                BlockState state = server.getBlockState(pipe);
                // Grid nodes whose block is no longer an item pipe are skipped.
                if (!(state.getBlock() instanceof ItemPipeBlock)) continue;
                for (Direction side : Direction.values()) {
                    // Only pipe sides set to BLOCK plug into a neighbour.
                    if (state.getValue(ItemPipeBlock.SIDES.get(side)) != PipeSide.BLOCK) continue;
                    BlockPos at = pipe.relative(side);
                    // The controller itself is never an endpoint, and positions in unloaded chunks
                    // are not looked at.
                    if (at.equals(worldPosition) || !server.isLoaded(at)) continue;
                    // The face asked for is the neighbour's face that touches the pipe.
                    if (server.getCapability(Capabilities.Item.BLOCK, at, side.getOpposite()) == null) continue;
                    Block block = server.getBlockState(at).getBlock();
                    String id = endpointId(at);
                    // A block touched by several pipe sides is listed once, with the face of the
                    // first side found.
                    if (out.stream().anyMatch(e -> e.id().equals(id))) continue;
                    out.add(new Endpoint(id, BuiltInRegistries.BLOCK.getKey(block).toString(),
                            block instanceof ItemTankBlock, at, side.getOpposite()));
                }
            }
        }
        return out;
    }

    /** One second of a route: up to its budget of matching items, as far as power pays. */
    @Override
    protected int run(ServerLevel level, List<Endpoint> all, ItemRoute route) {
        Endpoint from = resolve(all, route.from()), to = resolve(all, route.to());
        if (from == null || to == null || from == to) return 0;
        ResourceHandler<ItemResource> source = level.getCapability(Capabilities.Item.BLOCK, from.pos(), from.face());
        ResourceHandler<ItemResource> target = level.getCapability(Capabilities.Item.BLOCK, to.pos(), to.face());
        if (source == null || target == null) return 0;
        // Items the stored energy pays for at 20 mJ each, capped to the int range.
        int affordable = (int) Math.min(Integer.MAX_VALUE, energy.storedMillijoules() / MJ_PER_ITEM);
        int budget = Math.min(route.perSecond(), affordable);
        int done = move(source, target, budget, resource -> !resource.isEmpty() && route.accepts(resource));
        // Charged only for what moved; 8 items pass 8 * 20 * 20 = 3,200.
        if (done > 0) energy.consumePower(done * MJ_PER_ITEM * 20L, 1);
        return done;
    }

    @Override
    public DeviceInfo info() {
        return new DeviceInfo(endpointId(worldPosition), "item_controller", "Item controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ItemControllerMenu(id, inventory, data, worldPosition);
    }
}
