/*
 * Builds and draws a one-line notification toast: a panel plate with a coloured accent bar, an
 * optional item icon, an optional tier chip on the right, and three text rows (an uppercased
 * eyebrow, a title and a detail). Chained setters configure the toast before show hands it to the
 * client's toast manager. The width is measured from the text on first request and cached, and the
 * setters that change the layout clear that cache. update switches visibility once the display
 * time has run out.
 */
package com.melnevex.core.client.ui;

import com.melnevex.core.tier.Tier;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One-line notification in the shared panel skin.
 */
public final class UiToast implements Toast {
    public static final int HEIGHT = 32;
    public static final int MIN_WIDTH = 160;
    public static final int MAX_WIDTH = 240;
    private static final int PAD = 6;
    private static final int WELL = 22;
    private static final int EYEBROW_Y = 3;
    private static final int TITLE_Y = 11;
    private static final int DETAIL_Y = 20;

    private final Component eyebrow;
    private final Component title;
    private final Component detail;
    private final int accent;

    private ItemStack icon = ItemStack.EMPTY;
    private @Nullable Tier badge;
    private @Nullable SoundEvent sound;
    private long showMs = 5000L;
    /**
     * A negative value means the width is not yet measured, so width() recomputes it on the next
     * call.
     */
    private int width = -1;
    private Toast.Visibility visibility = Visibility.HIDE;

    public UiToast(Component eyebrow, Component title, Component detail, int accent) {
        this.eyebrow = eyebrow;
        this.title = title;
        this.detail = detail;
        this.accent = accent;
    }

    public UiToast icon(ItemStack stack) {
        // Keeps a copy of the stack and clears the cached width, because an icon moves the text
        // start from 8 to 32.
        this.icon = stack.copy();
        this.width = -1;
        return this;
    }

    public UiToast badge(@Nullable Tier tier) {
        this.badge = tier;
        this.width = -1;
        return this;
    }

    public UiToast sound(@Nullable SoundEvent sound) {
        this.sound = sound;
        return this;
    }

    public UiToast time(long millis) {
        // Display time is at least one second, so time(200) stores 1000.
        this.showMs = Math.max(1000L, millis);
        return this;
    }

    public static void show(UiToast toast) {
        Minecraft.getInstance().gui.toastManager().addToast(toast);
    }

    @Override
    public Component title() {
        return this.title;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return this.visibility;
    }

    @Override
    public void update(ToastManager toastManager, long fullyVisibleForMs) {
        // The limit scales with the manager's multiplier: at 5000 ms and a multiplier of 2, the
        // toast hides after 10000 ms fully visible.
        this.visibility = fullyVisibleForMs >= showMs * toastManager.getNotificationDisplayTimeMultiplier()
                ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    @Override
    public @Nullable SoundEvent getSoundEvent() {
        return this.sound;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public int width() {
        if (this.width < 0) {
            var font = Minecraft.getInstance().font;
            int words = Math.max(Ui.eyebrowWidth(font, caps()),
                    Math.max(font.width(this.title), font.width(this.detail)));
            // For example, with no icon or badge and 100 px of text, the sum is 8 + 100 + 0 + 6 +
            // 2 = 116, which is raised to 160. Text wider than the 240 cap is clipped when drawn.
            this.width = Math.clamp(textX() + words + badgeRoom() + PAD + 2, MIN_WIDTH, MAX_WIDTH);
        }
        return this.width;
    }

    private String caps() {
        return this.eyebrow.getString().toUpperCase(Locale.ROOT);
    }

    private int textX() {
        return this.icon.isEmpty() ? 8 : 8 + WELL + 2;
    }

    // Horizontal space reserved for the tier chip, including its padding.
    private int badgeRoom() {
        return this.badge == null ? 0 : UiTier.width(this.badge) + PAD;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        // The plate is drawn 2 px smaller than the reported size.
        int w = width() - 2;
        int h = HEIGHT - 2;
        Ui.plate(graphics, 0, 0, w, h, -14014943, true);
        graphics.fill(1, 1, 3, h - 1, this.accent);
        if (!this.icon.isEmpty()) {
            Ui.well(graphics, 5, (h - WELL) / 2, WELL, WELL, 1);
            // The well starts at x 5, so the item sits 3 px inside it on both axes.
            graphics.fakeItem(this.icon, 8, (h - WELL) / 2 + 3);
        }

        int x = textX();
        // This is the text width left before the chip. At width 160 with no icon or badge it is
        // 158 - 8 - 6 = 144.
        int room = w - x - PAD - badgeRoom();
        if (this.badge != null) {
            // The chip is right-aligned with a PAD margin and centred for an 11 px chip height:
            // (30 - 11) / 2 = 9.
            UiTier.chip(graphics, this.badge, w - PAD - UiTier.width(this.badge), (h - 11) / 2);
        }
        Ui.eyebrow(graphics, font, caps(), x, EYEBROW_Y, this.accent, room);
        graphics.text(font, Ui.clip(font, this.title.getString(), room), x, TITLE_Y, -19687, false);
        graphics.text(font, Ui.clip(font, this.detail.getString(), room), x, DETAIL_Y, -3293275, false);
    }
}
