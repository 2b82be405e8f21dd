/*
 * Builds the power tooltip on the client from the compound that MachinePowerDataProvider writes.
 * It draws one line of rate and status and one of stored energy over capacity, plus a volts and
 * milliamps line while show-details is held. Every value arrives in thousandths and goes through
 * decimal for display, except the milliamp reading, which is shown as sent.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.electricity.CoalGeneratorBlock;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Client side: turns the synced {@code melnevex_power} data into a power/status line and a
 * stored-energy line, and adds volts/amps only when the player holds the show-details key.
 */
enum MachinePowerProvider implements IBlockComponentProvider
{
    INSTANCE;

    @Override
    public Identifier getUid() { return MachinePowerDataProvider.UID; }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config)
    {
        // Without this check the getters below would read an empty compound and draw zero power
        // and an Idle status for blocks that sent nothing.
        if (!accessor.getServerData().contains(MachinePowerDataProvider.DATA)) return;
        CompoundTag power = accessor.getServerData().getCompoundOrEmpty(MachinePowerDataProvider.DATA);

        // A missing status and any string not listed here both fall to Idle.
        String statusText = switch (power.getStringOr("status", "idle"))
        {
            case "off" -> "Off";
            case "running" -> "Running";
            case "charging" -> "Charging";
            case "buffered" -> "Using stored energy";
            case "empty" -> "No power";
            case "supplying" -> "Supplying";
            case "full" -> "Full";
            case "no_wire" -> "No wire";
            default -> "Idle";
        };
        // Generators show their output; every other block shows its power.
        boolean producing = accessor.getBlock() instanceof CoalGeneratorBlock;
        String statusRate = (producing ? "Output " : "Power ") + decimal(power.getLongOr("mw", 0))
                + " W · " + statusText;
        tooltip.add(Component.literal(statusRate).withStyle(ChatFormatting.AQUA));

        tooltip.add(Component.literal("Stored energy " + decimal(power.getLongOr("stored", 0))
                + " / " + decimal(power.getLongOr("capacity", 0)) + " J")
                .withStyle(ChatFormatting.GRAY));

        if (accessor.showDetails())
        {
            tooltip.add(Component.literal(decimal(power.getIntOr("mv", 0)) + " V · "
                    + power.getIntOr("ma", 0) + " mA")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Turns a thousandths value into whole units with one decimal place: 1500 gives "1.5", and any
     * negative value is clamped to "0.0". Locale.ROOT keeps the point as the separator whatever
     * the player's locale, and int readings widen to long at the call.
     */
    private static String decimal(long milli)
    {
        return String.format(Locale.ROOT, "%.1f", Math.max(0, milli) / 1000.0);
    }
}
