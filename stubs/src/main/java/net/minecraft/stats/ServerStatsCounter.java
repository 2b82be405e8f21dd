// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: only what this project calls.
package net.minecraft.stats;

public class ServerStatsCounter {
    private final java.util.Map<Stat<?>, Integer> values = new java.util.HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(net.minecraft.world.entity.player.Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }
}
