// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what this project calls.
package net.minecraft.world.level.block;

/** A block's sound set; the stand-in keeps volume and pitch only. */
public class SoundType {
    /**
     * Every sound type here gives the stone step and hit sounds, made anew on each call, whereas
     * Minecraft's SoundType returns the events it was built with.
     */
    public net.minecraft.sounds.SoundEvent getStepSound() { return net.minecraft.sounds.SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace("block.stone.step")); }
    public net.minecraft.sounds.SoundEvent getHitSound() { return net.minecraft.sounds.SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace("block.stone.hit")); }
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType WET_GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);

    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
