// Stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantInt: only what this project calls.
package net.minecraft.util.valueproviders;

public class ConstantInt {
}
