// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what this project calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
