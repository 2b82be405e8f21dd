// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public record AttributeModifier(net.minecraft.resources.Identifier id, double amount, AttributeModifier.Operation operation) {
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
