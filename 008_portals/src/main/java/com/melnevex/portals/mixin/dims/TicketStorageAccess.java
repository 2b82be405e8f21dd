package com.melnevex.portals.mixin.dims;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the vanilla ticket storage's active and deactivated ticket maps.
 */
@Mixin(TicketStorage.class)
public interface TicketStorageAccess {

    /**
     * Keyed by packed chunk position; this is the live map, so changes through it affect vanilla
     * state.
     */
    @Accessor("tickets")
    Long2ObjectOpenHashMap<List<Ticket>> melnevex$tickets();

    /**
     * Same key layout as the active map, holding tickets that are currently deactivated.
     */
    @Accessor("deactivatedTickets")
    Long2ObjectOpenHashMap<List<Ticket>> melnevex$deactivatedTickets();
}
