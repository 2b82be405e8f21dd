// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only what this project calls.
package net.minecraft.world.entity.player;

/** What a player may do; {@code instabuild} is creative building (no blocks used up). */
public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
