// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: only what this project calls.
package net.minecraft.world;

/** The local difficulty at a place. */
public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance() {
        this(1.5F);
    }

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }
}
