// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.RangedAttribute: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;
    /**
     * No range checks; the game throws on bad bounds.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) { super(descriptionId, defaultValue); this.minValue = minValue; this.maxValue = maxValue; }
    @Override public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue); }
}
