// Stand-in for Minecraft's net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty: only what this project calls.
package net.minecraft.client.renderer.item.properties.numeric;

public interface RangeSelectItemModelProperty {
}
