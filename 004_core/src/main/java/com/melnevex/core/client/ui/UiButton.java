package com.melnevex.core.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A chamfered plate button that eases toward its hover state and sinks briefly
 * when pressed.
 *
 * <p>Three styles: {@link Style#PRIMARY}, {@link Style#SECONDARY} and
 * {@link Style#GHOST}. Each reads its accent from an {@link IntSupplier}.
 *
 * <p>An optional {@link #icon(UiIcon, float)} draws a scaled icon next to the
 * label; an optional {@link #selected(BooleanSupplier)} gives a
 * {@link Style#SECONDARY} plate a sticky accent-lit state.
 */
public class UiButton extends Button.Plain {

	/** The button's look. */
	public enum Style {
		PRIMARY, SECONDARY, GHOST
	}

	private final Style style;
	private final IntSupplier accent;
	private @org.jspecify.annotations.Nullable UiIcon icon;
	private float iconSize = 12.0F;
	private @org.jspecify.annotations.Nullable Supplier<net.minecraft.world.item.ItemStack> item;
	private BooleanSupplier selected = () -> false;

	private float hover;
	private float flash;
	private long lastFrame;

	public UiButton(int x, int y, int w, int h, Component label, Style style, IntSupplier accent, Runnable action) {
		super(x, y, w, h, label, b -> action.run(), DEFAULT_NARRATION);
		this.style = style;
		this.accent = accent;
	}

	/** Draws a scaled icon before the label. */
	public UiButton icon(UiIcon icon, float size) {
		this.icon = icon;
		this.iconSize = size;
		return this;
	}

	/** Draws an item at the left of the button, followed by the label. */
	public UiButton item(Supplier<net.minecraft.world.item.ItemStack> item) {
		this.item = item;
		return this;
	}

	/** A sticky lit state for a Secondary plate. */
	public UiButton selected(BooleanSupplier selected) {
		this.selected = selected;
		return this;
	}

	/** Plays the press flash without a click. */
	public void flash() {
		flash = 1f;
	}

	@Override
	public void onPress(net.minecraft.client.input.InputWithModifiers input) {
		flash = 1f; // the press sinks the plate for a few frames
		super.onPress(input);
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		long now = System.nanoTime();
		// The first frame uses a zero step so animations do not jump; longer pauses are capped at
		// 0.1 s so hover and flash ease rather than snap.
		float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
		lastFrame = now;
		boolean lit = active && isHoveredOrFocused();
		hover = Ui.approach(hover, lit ? 1f : 0f, 22f, dt);
		flash = Ui.approach(flash, 0f, 7f, dt);

		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight();
		int acc = accent.getAsInt();
		// The plate counts as pressed while the flash is above 0.35; at rate 7 that lasts only a
		// few frames after onPress or flash().
		boolean sunk = flash > 0.35f;
		int d = sunk ? 1 : 0;
		int textColor;

		switch (style) {
			case PRIMARY -> {
				if (active) {
					if (!sunk) {
						Ui.chamfer(g, x + 2, y + 2, w, h, 1, 0xCC000000); // hard drop shadow (sunk = no shadow)
					}
					Ui.chamfer(g, x + d, y + d, w, h, 1, 0xFF0E0C0A);
					g.fill(x + d + 1, y + d + 1, x + d + w - 1, y + d + h - 1, Ui.mix(acc, 0xFFFFFFFF, 0.14f * hover));
					g.fill(x + d + 1, y + d + 1, x + d + w - 1, y + d + 2, Ui.mix(acc, 0xFFFFFFFF, 0.35f)); // lit edge
					textColor = 0xFF0E0C0A;
				} else {
					Ui.chamfer(g, x, y, w, h, 1, 0xFF0E0C0A);
					g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF231F1B);
					Ui.hatch(g, x + 1, y + 1, w - 2, h - 2, 0x22FFFFFF, 4);
					textColor = 0xFFA0937D;
				}
			}
			case SECONDARY -> {
				boolean chosen = selected.getAsBoolean();
				if (active && !sunk) {
					Ui.chamfer(g, x + 2, y + 2, w, h, 1, 0xCC000000);
				}
				// The border takes the accent once hover passes halfway or the plate is chosen;
				// inactive plates keep the dark border.
				Ui.chamfer(g, x + d, y + d, w, h, 1, active && (hover > 0.5f || chosen) ? Ui.mix(0xFF0E0C0A, acc, 0.9f) : 0xFF0E0C0A);
				// A chosen plate gets a fixed 22% accent tint; otherwise the tint grows with hover
				// up to 10%.
				int face = active ? Ui.mix(0xFF3A342C, acc, chosen ? 0.22f : 0.10f * hover) : 0xFF231F1B;
				g.fill(x + d + 1, y + d + 1, x + d + w - 1, y + d + h - 1, face);
				if (active) {
					g.fill(x + d + 1, y + d + 1, x + d + w - 1, y + d + 2, Ui.mix(face, 0xFF5A5046, 0.8f));
				}
				if (chosen) {
					g.fill(x + d + 1, y + d + 2, x + d + 3, y + d + h - 2, acc); // vertical "selected" bar
				}
				textColor = !active ? 0xFFA0937D : (chosen ? Ui.mix(0xFFF1E6D0, acc, 0.55f) : 0xFFF1E6D0);
			}
			default -> { // GHOST
				if (active && hover > 0.05f) {
					Ui.chamfer(g, x + d, y + d, w, h, 1, Ui.alpha(0xFF0E0C0A, hover));
					g.fill(x + d + 1, y + d + 1, x + d + w - 1, y + d + h - 1, Ui.alpha(0xFF3A342C, hover));
				}
				textColor = active ? Ui.mix(Ui.shade(acc, 0.95f), Ui.shade(acc, 1.3f), hover) : 0xFFA0937D;
			}
		}

		Font font = Minecraft.getInstance().font;
		Component label = getMessage();
		float cx = x + d + w / 2f;
		float cy = y + d + h / 2f;
		// An item replaces the icon: 16 px item, then the label clipped to the width left after 28
		// px for item and padding.
		if (item != null) {
			// Item at the left, clipped label after it; the icon is not drawn.
			g.item(item.get(), x + d + 4, y + d + (h - 16) / 2);
			// Odd heights move text down 1 px so the 8 px glyphs sit visually centred.
			g.text(font, Ui.clip(font, label.getString(), w - 28), x + d + 24, y + d + (h - 8) / 2 + (h % 2 == 0 ? 0 : 1), textColor, false);
			return;
		}
		// Centered icon and/or label; the label is clipped to the room left beside the icon.
		int room = w - 6 - (icon != null ? Math.round(iconSize) + 3 : 0);
		if (!label.getString().isEmpty() && font.width(label) > room) {
			label = Component.literal(Ui.clip(font, label.getString(), room));
		}
		int labelW = label.getString().isEmpty() ? 0 : font.width(label);
		// The 3 px gap appears only with both an icon and a label, so either alone is centred
		// exactly.
		int gap = (icon != null && labelW > 0) ? 3 : 0;
		float contentW = (icon != null ? iconSize : 0) + gap + labelW;
		float left = cx - contentW / 2f;
		if (icon != null) {
			icon.drawScaled(g, left + iconSize / 2f, cy, iconSize, textColor);
		}
		if (labelW > 0) {
			g.text(font, label, Math.round(left + (icon != null ? (iconSize + gap) : 0f)),
					y + d + (h - 8) / 2 + (h % 2 == 0 ? 0 : 1), textColor, false);
		}
	}
}
