// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: only what this project calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), WATER(8.0F), WATER_BORDER(8.0F), LAVA(-1.0F), DANGER_FIRE(8.0F), DAMAGE_FIRE(16.0F), DANGER_OTHER(8.0F), DAMAGE_OTHER(-1.0F), FENCE(-1.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }
}
