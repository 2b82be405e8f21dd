// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: an ARGB pixel array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * clear is ignored because a Java array always starts zeroed.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /** Writes the pixels as a PNG file. */
    public void writeToFile(Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        javax.imageio.ImageIO.write(image, "png", file.toFile());
    }

    /**
     * Does nothing; Minecraft's frees the image's native memory.
     */
    @Override
    public void close() {
    }
}
