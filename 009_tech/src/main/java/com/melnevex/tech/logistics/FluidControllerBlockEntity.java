package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.steam.FluidPipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * The fluid controller, the item controller's twin on fluid pipes: moves fluid between the blocks
 * plugged into the fluid pipes touching it, by routes (from, to, an optional fluid id, millibuckets
 * a second). Routes are set from a computer on the bus; it runs on power from its back.
 */
public final class FluidControllerBlockEntity extends RouteControllerBlockEntity {

    /** What moving one bucket costs, in millijoules. */
    public static final long MJ_PER_BUCKET = 200;

    public FluidControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.FLUID_CONTROLLER_ENTITY.get(), pos, state,
                "fluid controller", "the millibuckets it moved", "fluid, buckets_per_second");
    }

    // ---- endpoints and routes ---------------------------------------------------------------------

    @Override
    public List<ItemControllerBlockEntity.Endpoint> endpoints() {
        List<ItemControllerBlockEntity.Endpoint> out = new ArrayList<>();
        // Off the server there is no level to query, so the client always sees no endpoints.
        if (!(level instanceof ServerLevel server)) return out;
        for (FluidPipes.Plug plug : FluidPipes.around(server, worldPosition)) {
            if (!server.isLoaded(plug.pos())) continue;
            // Only blocks that offer a fluid handler on the face touching the pipe become
            // endpoints.
            if (server.getCapability(Capabilities.Fluid.BLOCK, plug.pos(), plug.face()) == null) continue;
            String id = ItemControllerBlockEntity.endpointId(plug.pos());
            // A block reached by several plugs is listed once, keeping the face of the first plug
            // found.
            if (out.stream().anyMatch(e -> e.id().equals(id))) continue;
            Block block = server.getBlockState(plug.pos()).getBlock();
            out.add(new ItemControllerBlockEntity.Endpoint(id, BuiltInRegistries.BLOCK.getKey(block).toString(),
                    block instanceof FluidTankBlock, plug.pos(), plug.face()));
        }
        return out;
    }

    /** One second of a route: up to its budget of millibuckets of the matching fluid, as far as power pays. */
    @Override
    protected int run(ServerLevel level, List<ItemControllerBlockEntity.Endpoint> all, ItemRoute route) {
        ItemControllerBlockEntity.Endpoint from = resolve(all, route.from()), to = resolve(all, route.to());
        // A reference that names nothing, or a route from an endpoint to itself, moves nothing.
        if (from == null || to == null || from == to) return 0;
        ResourceHandler<FluidResource> source = level.getCapability(Capabilities.Fluid.BLOCK, from.pos(), from.face());
        ResourceHandler<FluidResource> target = level.getCapability(Capabilities.Fluid.BLOCK, to.pos(), to.face());
        if (source == null || target == null) return 0;
        // Millibuckets the stored energy pays for: stored mJ * 1000 / 200, so 10,000 mJ affords
        // 50,000 mB.
        long affordable = energy.storedMillijoules() * FluidType.BUCKET_VOLUME / MJ_PER_BUCKET;
        // perSecond counts buckets and is scaled to millibuckets; 8 gives 8,000 mB. The minimum is
        // at most 64,000, so the int cast cannot overflow.
        int budget = (int) Math.min(route.perSecond() * (long) FluidType.BUCKET_VOLUME, affordable);
        int done = move(source, target, budget, resource -> !resource.isEmpty() && accepts(route.filter(), resource));
        // Charged only for what moved. For example, 8,000 mB passes 8,000 * 200 * 20 / 1000 =
        // 32,000; integer division drops any remainder.
        if (done > 0) energy.consumePower(done * MJ_PER_BUCKET * 20L / FluidType.BUCKET_VOLUME, 1);
        return done;
    }

    /** An empty filter takes any fluid; otherwise the fluid's id. */
    private static boolean accepts(String filter, FluidResource resource) {
        if (filter == null || filter.isBlank()) return true;
        // The id must match exactly after the filter is stripped of surrounding whitespace; case
        // is not folded.
        return BuiltInRegistries.FLUID.getKey(resource.getFluid()).toString().equals(filter.strip());
    }

    @Override
    public DeviceInfo info() {
        return new DeviceInfo(ItemControllerBlockEntity.endpointId(worldPosition), "fluid_controller", "Fluid controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ItemControllerMenu(LogisticsContent.FLUID_CONTROLLER_MENU.get(), id, inventory, data, worldPosition);
    }
}
