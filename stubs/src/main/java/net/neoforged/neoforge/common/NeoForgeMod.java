// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: only what this project calls.
package net.neoforged.neoforge.common;

public class NeoForgeMod {
    public static final net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> SWIM_SPEED =
            net.minecraft.core.Holder.direct(new net.minecraft.world.entity.ai.attributes.RangedAttribute("neoforge.swim_speed", 1.0, 0.0, 1024.0));
}
