// Stand-in for Minecraft's net.minecraft.client.Screenshot: hands over a blank image of the target's size (nothing is rendered).
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {}

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        consumer.accept(new NativeImage(Math.max(1, target.width), Math.max(1, target.height), true));
    }
}
