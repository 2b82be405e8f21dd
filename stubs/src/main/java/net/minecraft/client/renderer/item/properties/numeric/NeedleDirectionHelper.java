// Stand-in for Minecraft's net.minecraft.client.renderer.item.properties.numeric.NeedleDirectionHelper: only what this project calls.
package net.minecraft.client.renderer.item.properties.numeric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

/** A needle on an item: where it points, optionally swinging toward it. */
public abstract class NeedleDirectionHelper {
    private final boolean wobble;

    protected NeedleDirectionHelper(boolean wobble) {
        this.wobble = wobble;
    }

    public float get(ItemStack stack, ClientLevel level, ItemOwner owner, int seed) {
        // Gives 0 when level is null; the game first falls back to the owner's client level.
        if (owner == null || level == null) return 0.0F;
        return calculate(stack, level, seed, owner);
    }

    protected abstract float calculate(ItemStack stack, ClientLevel level, int seed, ItemOwner owner);

    protected Wobbler newWobbler(float deceleration) {
        return new Wobbler(wobble ? deceleration : 0.0F);
    }

    /** The swinging needle: eases toward its target once per game tick. */
    public static class Wobbler {
        private final float deceleration;
        private float rotation;
        private float velocity;
        private long lastUpdate = Long.MIN_VALUE;

        Wobbler(float deceleration) {
            this.deceleration = deceleration;
        }

        public float rotation() {
            return rotation;
        }

        public boolean shouldUpdate(long time) {
            return lastUpdate != time;
        }

        public void update(long time, float target) {
            lastUpdate = time;
            if (deceleration <= 0.0F) {
                rotation = target;
                return;
            }
            float delta = target - rotation;
            delta -= (float) Math.floor(delta + 0.5F);
            velocity = (velocity + delta * 0.1F) * deceleration;
            rotation += velocity;
            rotation -= (float) Math.floor(rotation);
        }
    }
}
