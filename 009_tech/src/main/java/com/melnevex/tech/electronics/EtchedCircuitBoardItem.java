/*
 * Item for an etched circuit board whose tooltip summarises the BoardDesign component stored on
 * the stack.
 */
package com.melnevex.tech.electronics;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class EtchedCircuitBoardItem extends Item {
    public EtchedCircuitBoardItem(Properties properties) {
        super(properties);
    }

    /**
     * A stack without the component, such as a freshly made board, reads as BoardDesign.EMPTY.
     */
    public static BoardDesign design(ItemStack stack) {
        return stack.getOrDefault(ElectronicsContent.BOARD_DESIGN.get(), BoardDesign.EMPTY);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        var design = design(stack);
        // Sums every material count, so a design with 3 resistors and 2 transistors shows 5.
        tooltip.accept(Component.translatable("item.melnevex_tech.etched_circuit_board.components", design.materialCounts().values().stream().mapToInt(Integer::intValue).sum()));
        // Gate lines appear only when the design places gates: first counts, then the gate labels
        // joined by commas.
        if (!design.gates().isEmpty()) {
            tooltip.accept(Component.literal(design.gates().size() + " gates · " + design.usedInputCount() + " panel inputs"));
            tooltip.accept(Component.literal(String.join(", ", design.gates().stream().map(gate -> gate.definition().label()).toList())));
        }
        // Socket designs report their link count; other designs report their trace count.
        tooltip.accept(Component.translatable(
            design.isSocketDesign()
                ? "item.melnevex_tech.etched_circuit_board.connections"
                : "item.melnevex_tech.etched_circuit_board.traces",
            design.isSocketDesign() ? design.links().size() : design.traces().size()));
    }
}
