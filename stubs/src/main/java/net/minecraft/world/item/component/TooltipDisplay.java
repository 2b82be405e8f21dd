// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay: only what this project calls.
package net.minecraft.world.item.component;

public class TooltipDisplay {
}
