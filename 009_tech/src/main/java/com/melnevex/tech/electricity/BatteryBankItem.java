/*
 * Adds two tooltip lines to the battery bank item: stored energy against capacity, shown green
 * when any energy is stored and gray otherwise, followed by a dark gray line.
 */
package com.melnevex.tech.electricity;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** Shows the energy a battery bank item keeps in its tooltip. */
public final class BatteryBankItem extends BlockItem {

	public BatteryBankItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	public void appendHoverText(
		ItemStack stack,
		Item.TooltipContext context,
		TooltipDisplay display,
		Consumer<Component> tooltip,
		TooltipFlag flag
	) {
		long stored = stack.getOrDefault(ElectricityContent.STORED_ENERGY.get(), 0L);
		// The component holds millijoules, so dividing by a million gives kilojoules to one
		// decimal. A stack without the component reads 0.0, and the capacity shows as 200.
		String kilojoules = String.format(Locale.ROOT, "%.1f", stored / 1_000_000.0);
		String capacity = Long.toString(BatteryBankBlockEntity.CAPACITY_MJ / 1_000_000L);
		tooltip.accept(Component.translatable("item.melnevex_tech.battery_bank.charge", kilojoules, capacity)
			.withStyle(stored > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
		tooltip.accept(Component.translatable("item.melnevex_tech.battery_bank.keeps")
			.withStyle(ChatFormatting.DARK_GRAY));
	}
}
