// Stand-in for Minecraft's net.minecraft.world.item.component.Consumables: only what this project calls.
package net.minecraft.world.item.component;

public class Consumables {
}
