// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    /** How straw beds behave here. */
    public static final EnvironmentAttribute<BedRule> STRAW_BED_RULE = new EnvironmentAttribute<>(
            new AttributeType<>((a, from, to) -> a >= 0.5F ? to : from), BedRule.DEFAULT);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>(AttributeType.FLOAT, 15.0F);
    public static final EnvironmentAttribute<Float> WATER_FOG_END_DISTANCE = new EnvironmentAttribute<>(AttributeType.FLOAT, 96.0F);
}
