// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records what a screen draws (no rendering).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** The draw calls of one frame, kept as plain records so a frame can be inspected. */
public class GuiGraphicsExtractor {
    /** Draws the texture stretched over (x0, y0)-(x1, y1) with the given uv range. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) { }
    /**
     * Keeps only the texts and items drawn, in call order, and texts() and items() hand them back
     * as unmodifiable copies. Fills, blits, sprites, entities, scissor, strata, blur and tooltips
     * draw and keep nothing. Recorded positions are kept as given, without the pose stack applied.
     * Minecraft instead queues all of these for rendering.
     */
    public void setTooltipForNextFrame(net.minecraft.client.gui.Font font, List<net.minecraft.network.chat.Component> lines, java.util.Optional<?> image, ItemStack stack, int x, int y) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) { }
    public void entity(net.minecraft.client.renderer.entity.state.EntityRenderState state, float scale, org.joml.Vector3f translation, org.joml.Quaternionf rotation, org.joml.Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) { }
    /** One drawn text: where, in which colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int argbFrom, int argbTo) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int cx, int y, int color) {
        text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int cx, int y, int color) {
        text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, String text, int cx, int y, int color) {
        text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int tint) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int tint) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    /** Starts a new layer drawn over what came before. */
    public void nextStratum() {
    }

    public void blurBeforeThisStratum() {
    }

    /** Every text drawn so far, in order. */
    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    /** Every item drawn so far, in order. */
    public List<ItemStack> items() {
        return List.copyOf(items);
    }
}
