/*
 * Draws network lines for every block class on the client. Pipes are handled entirely from their
 * own block state: each side set to BLOCK lists that neighbour's endpoint id, and nothing else is
 * shown. Other blocks show the synced name and device from NetworkDataProvider. When they have no
 * device but a pipe connects to them, they show their own endpoint id instead.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.logistics.ItemControllerBlockEntity;
import com.melnevex.tech.logistics.ItemPipeBlock;
import com.melnevex.tech.logistics.PipeSide;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Client side: shows network names, device ids and pipe endpoint ids. Endpoint ids come from
 * {@link ItemControllerBlockEntity#endpointId}.
 */
enum NetworkProvider implements IBlockComponentProvider
{
    INSTANCE;

    @Override
    public Identifier getUid() { return NetworkDataProvider.UID; }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config)
    {
        BlockState state = accessor.getBlockState();
        BlockPos pos = accessor.getPosition();

        // Pipes: for every side connected to a block, show that neighbour's endpoint id.
        if (state.getBlock() instanceof ItemPipeBlock)
        {
            // Each of the six directions reads its own side property, so a pipe with BLOCK sides
            // toward north and up gets two lines, one per neighbour.
            for (Direction d : Direction.values())
                if (state.getValue(ItemPipeBlock.SIDES.get(d)) == PipeSide.BLOCK)
                    tooltip.add(Component.translatable("jade.melnevex_tech.pipe_endpoint",
                            d.getName(), ItemControllerBlockEntity.endpointId(pos.relative(d)))
                            .withStyle(ChatFormatting.GRAY));
            // Returning here keeps any synced name or device line off pipes.
            return;
        }

        // getCompoundOrEmpty covers blocks that sent no network data, so the checks below simply
        // find no name and no id.
        CompoundTag network = accessor.getServerData().getCompoundOrEmpty(NetworkDataProvider.DATA);
        String name = network.getStringOr("name", "");
        if (!name.isEmpty())
            tooltip.add(Component.translatable("jade.melnevex_tech.name", name).withStyle(ChatFormatting.WHITE));

        // A device id takes precedence over the endpoint line, so a device next to a pipe shows
        // only its device line.
        if (network.contains("id"))
        {
            tooltip.add(Component.translatable("jade.melnevex_tech.device",
                    network.getStringOr("kind", ""), network.getStringOr("id", ""))
                    .withStyle(ChatFormatting.AQUA));
        }
        else if (touchesPipe(accessor))
        {
            tooltip.add(Component.translatable("jade.melnevex_tech.endpoint",
                    ItemControllerBlockEntity.endpointId(pos)).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Whether any neighbouring pipe has its side facing this block connected to it. */
    private static boolean touchesPipe(BlockAccessor accessor)
    {
        // The pipe's side that faces back toward this block is the opposite of d: for a pipe
        // above, its DOWN side must be BLOCK.
        for (Direction d : Direction.values())
        {
            BlockState there = accessor.getLevel().getBlockState(accessor.getPosition().relative(d));
            if (there.getBlock() instanceof ItemPipeBlock
                    && there.getValue(ItemPipeBlock.SIDES.get(d.getOpposite())) == PipeSide.BLOCK)
                return true;
        }
        return false;
    }
}
