// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: only what this project calls.
package net.minecraft.world.item.component;

public class CustomData {
}
