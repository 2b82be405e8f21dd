// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers: only what this project calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
    public static final net.minecraft.resources.Identifier CHAT = net.minecraft.resources.Identifier.withDefaultNamespace("chat");
    public static final net.minecraft.resources.Identifier SLEEP_OVERLAY = net.minecraft.resources.Identifier.withDefaultNamespace("sleep_overlay");
    public static final net.minecraft.resources.Identifier CROSSHAIR = net.minecraft.resources.Identifier.withDefaultNamespace("crosshair");
    public static final net.minecraft.resources.Identifier HOTBAR = net.minecraft.resources.Identifier.withDefaultNamespace("hotbar");
    public static final net.minecraft.resources.Identifier PLAYER_HEALTH = net.minecraft.resources.Identifier.withDefaultNamespace("player_health");
    public static final net.minecraft.resources.Identifier ARMOR_LEVEL = net.minecraft.resources.Identifier.withDefaultNamespace("armor_level");
    public static final net.minecraft.resources.Identifier FOOD_LEVEL = net.minecraft.resources.Identifier.withDefaultNamespace("food_level");
    public static final net.minecraft.resources.Identifier VEHICLE_HEALTH = net.minecraft.resources.Identifier.withDefaultNamespace("vehicle_health");
    public static final net.minecraft.resources.Identifier BOSS_OVERLAY = net.minecraft.resources.Identifier.withDefaultNamespace("boss_overlay");
    public static final net.minecraft.resources.Identifier AIR_LEVEL = net.minecraft.resources.Identifier.withDefaultNamespace("air_level");
    public static final net.minecraft.resources.Identifier CAMERA_OVERLAYS = net.minecraft.resources.Identifier.withDefaultNamespace("camera_overlays");
}
