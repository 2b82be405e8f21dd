// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: only what this project calls.
package net.minecraft.world.item.component;

public class Consumable {
    private final java.util.List<net.minecraft.world.item.consume_effects.ConsumeEffect> onConsumeEffects = new java.util.ArrayList<>();
    public java.util.List<net.minecraft.world.item.consume_effects.ConsumeEffect> onConsumeEffects() { return onConsumeEffects; }
    public static Builder builder() { return new Builder(); }

    /** How a consumable is eaten or drunk. */
    public static class Builder {
        private float seconds = 1.6F;
        public Builder consumeSeconds(float seconds) { this.seconds = seconds; return this; }
        public Builder animation(net.minecraft.world.item.ItemUseAnimation animation) { return this; }
        public Builder sound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound) { return this; }
        public Builder hasConsumeParticles(boolean particles) { return this; }
        /**
         * build drops the set seconds, animation, sound and particle flag, all of which the game's
         * Consumable keeps.
         */
        public Consumable build() { return new Consumable(); }
    }
}
