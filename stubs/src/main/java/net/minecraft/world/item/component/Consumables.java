// Stand-in for Minecraft's net.minecraft.world.item.component.Consumables: only what this project calls.
package net.minecraft.world.item.component;

public class Consumables {
    /**
     * Sets only the time; the game's also sets the drink animation and sound.
     */
    public static Consumable.Builder defaultDrink() { return Consumable.builder().consumeSeconds(1.6F); }
}
