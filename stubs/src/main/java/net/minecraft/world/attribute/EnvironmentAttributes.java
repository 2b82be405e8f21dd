// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>(AttributeType.FLOAT, 1.0F);
    public static final EnvironmentAttribute<org.joml.Vector3fc> BLOCK_LIGHT_TINT = new EnvironmentAttribute<>(new AttributeType<>((a, from, to) -> a < 0.5F ? from : to), new org.joml.Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<org.joml.Vector3fc> SKY_LIGHT_COLOR = new EnvironmentAttribute<>(new AttributeType<>((a, from, to) -> a < 0.5F ? from : to), new org.joml.Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<org.joml.Vector3fc> AMBIENT_LIGHT_COLOR = new EnvironmentAttribute<>(new AttributeType<>((a, from, to) -> a < 0.5F ? from : to), new org.joml.Vector3f());
    public static final EnvironmentAttribute<org.joml.Vector3fc> NIGHT_VISION_COLOR = new EnvironmentAttribute<>(new AttributeType<>((a, from, to) -> a < 0.5F ? from : to), new org.joml.Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>(AttributeType.FLOAT, 0.0F);
    /** How ordinary beds behave here. */
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>(
            new AttributeType<>((a, from, to) -> a >= 0.5F ? to : from), BedRule.DEFAULT);
    /** What spawns naturally here, by category. */
    public static final EnvironmentAttribute<net.minecraft.world.level.biome.MobSpawnSettings> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>(
            new AttributeType<>((a, from, to) -> a >= 0.5F ? to : from), net.minecraft.world.level.biome.MobSpawnSettings.EMPTY);
    /** How straw beds behave here. */
    public static final EnvironmentAttribute<BedRule> STRAW_BED_RULE = new EnvironmentAttribute<>(
            new AttributeType<>((a, from, to) -> a >= 0.5F ? to : from), BedRule.DEFAULT);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>(AttributeType.FLOAT, 15.0F);
    public static final EnvironmentAttribute<Float> WATER_FOG_END_DISTANCE = new EnvironmentAttribute<>(AttributeType.FLOAT, 96.0F);
    public static final EnvironmentAttribute<net.minecraft.world.level.MoonPhase> MOON_PHASE = new EnvironmentAttribute<>(new AttributeType<>((a, from, to) -> a < 0.5F ? from : to), net.minecraft.world.level.MoonPhase.FULL_MOON);
}
