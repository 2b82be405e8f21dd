// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: only what this project calls.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    /**
     * Holds only a name, no effects, unlike the game's potion.
     */
    public Potion(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
