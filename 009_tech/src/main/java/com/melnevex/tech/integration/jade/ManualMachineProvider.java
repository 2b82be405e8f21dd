/*
 * Draws the tooltip for machines that run without electricity. The workshop gets a fixed line with
 * no server data, since no data provider is registered for it. The metal former gets a status line
 * from the melnevex_coal_drive compound and, while show-details is held, its burn reserve.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.workshop.MachineWorkshopBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Tooltip for machines that need no electricity: the manual workshop and the coal-powered
 * metal former, sharing the drive UID.
 */
enum ManualMachineProvider implements IBlockComponentProvider
{
    INSTANCE;

    @Override
    public Identifier getUid() { return ManualMachineDataProvider.UID; }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config)
    {
        if (accessor.getBlock() instanceof MachineWorkshopBlock)
            tooltip.add(Component.literal("Manual assembly · no electricity needed").withStyle(ChatFormatting.GRAY));
        else if (accessor.getServerData().contains("melnevex_coal_drive"))
        {
            CompoundTag fuel = accessor.getServerData().getCompoundOrEmpty("melnevex_coal_drive");
            // These are the status codes sent from the former's data: 1, 2 and 3 are named here,
            // and 0 or any other value shows Idle.
            String status = switch (fuel.getIntOr("status", 0))
            {
                case 1 -> "Needs fuel";
                case 2 -> "Output full";
                case 3 -> "Forming";
                default -> "Idle";
            };
            tooltip.add(Component.literal("Coal powered · " + status).withStyle(ChatFormatting.GOLD));
            // Ticks are divided by 20 with integer division, so a reserve of 59 ticks reads as 2
            // s.
            if (accessor.showDetails())
                tooltip.add(Component.literal("Burn reserve: " + fuel.getIntOr("ticks", 0) / 20 + " s")
                        .withStyle(ChatFormatting.GRAY));
        }
    }
}
