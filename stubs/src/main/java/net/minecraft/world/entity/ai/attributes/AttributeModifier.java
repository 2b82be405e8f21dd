// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
