// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.PistonType: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum PistonType implements net.minecraft.util.StringRepresentable {
    DEFAULT, STICKY;

    @Override
    public String getSerializedName() {
        return this == DEFAULT ? "normal" : "sticky";
    }
}
