// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: only what this project calls.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries reloaded with data packs; the stand-in loads no loot tables. */
public class ReloadableServerRegistries {
    /** What the server holds of them. */
    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return LootTable.EMPTY;
        }
    }
}
