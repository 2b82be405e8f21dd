// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what this project calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
    /**
     * Always empty, so is() is always false here.
     */
    private final java.util.Optional<net.minecraft.core.Holder<Potion>> potion = java.util.Optional.empty();
    public boolean is(net.minecraft.core.Holder<Potion> potion) { return this.potion.map(p -> p.equals(potion)).orElse(false); }
}
