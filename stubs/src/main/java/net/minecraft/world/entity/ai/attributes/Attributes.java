// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final net.minecraft.core.Holder<Attribute> ARMOR = register("armor", 0.0, 0.0, 30.0);
    public static final net.minecraft.core.Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0, 0.0, 20.0);
    public static final net.minecraft.core.Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final net.minecraft.core.Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0.0, 0.0, 5.0);
    public static final net.minecraft.core.Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0, 0.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1.0, 0.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", 4.5, 0.0, 64.0);
    public static final net.minecraft.core.Holder<Attribute> FLYING_SPEED = register("flying_speed", 0.4, 0.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0, 0.0, 2048.0);
    public static final net.minecraft.core.Holder<Attribute> GRAVITY = register("gravity", 0.08, -1.0, 1.0);
    public static final net.minecraft.core.Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42, 0.0, 32.0);
    public static final net.minecraft.core.Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0, 0.0, 1.0);
    public static final net.minecraft.core.Holder<Attribute> LUCK = register("luck", 0.0, -1024.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> OXYGEN_BONUS = register("oxygen_bonus", 0.0, 0.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3.0, -1024.0, 1024.0);
    public static final net.minecraft.core.Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0.0, 10.0);
    public static final net.minecraft.core.Holder<Attribute> TEMPT_RANGE = register("tempt_range", 10.0, 0.0, 2048.0);
    public static final net.minecraft.core.Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0.0, 0.0, 1.0);
    /** Each vanilla attribute is registered under its own name in the attribute registry, as in the game. */
    private static net.minecraft.core.Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        // None is marked syncable here, so AttributeMap.getSyncableAttributes finds none; the game
        // marks most of these, such as max health and movement speed, as synced to clients.
        return net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.ATTRIBUTE).register(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ATTRIBUTE, net.minecraft.resources.Identifier.withDefaultNamespace(name)),
                new RangedAttribute("attribute.name." + name, defaultValue, min, max));
    }
}
