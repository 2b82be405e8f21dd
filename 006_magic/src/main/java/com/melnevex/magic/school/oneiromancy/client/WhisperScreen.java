package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The thread tuner: who's listening, what the cast will cost, and a line to send.
 *
 * <p>This panel never validates a name of its own. It sends the same {@code /melnevex whisper}
 * text a player could type, so the public command — and the thread check inside it — gets the last
 * word.
 */
public final class WhisperScreen extends UiScaledScreen {
    private static final int W = 260;
    private static final int H = 196;
    private static final int ROWS = 6;   // minds beyond this are counted, not listed
    private static final int ROW_H = 16;
    private static final int LIST_Y = 48;
    /** GLFW's key codes of Enter and of the keypad's Enter. */
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    private final List<OneiroNetwork.Mind> minds;
    private final float cost;

    private boolean closed;
    private Optional<UUID> chosen;
    private EditBox line;

    private WhisperScreen(OneiroNetwork.WhisperMinds payload) {
        super(Component.translatable("gui.melnevex_magic.whisper.title"),
                null, W, H, School.ONEIROMANCY.accent());
        this.minds = payload.minds();
        this.cost = payload.cost();
        this.closed = payload.closed();
        // Default to what the holder last aimed at if it is still in reach, else the first mind
        // the list leads with. A name nobody present carries means nothing.
        Optional<UUID> held = payload.held()
                .filter(id -> minds.stream().anyMatch(m -> m.id().equals(id)));
        // Falls back to the first listed mind, or to nothing when the list is empty.
        this.chosen = held.isPresent() ? held : minds.stream().findFirst().map(OneiroNetwork.Mind::id);
    }

    static void open(OneiroNetwork.WhisperMinds payload) {
        Minecraft.getInstance().gui.setScreen(new WhisperScreen(payload));
    }

    @Override
    protected void layout() {
        // Keep an unsent line across toggling the door.
        String typed = line == null ? "" : line.getValue();

        addRenderableWidget(new UiButton(142, 6, 88, 16, doorLabel(), UiButton.Style.GHOST,
                () -> School.ONEIROMANCY.accent(), this::toggleDoor));

        // Only the first ROWS minds get a button; the remainder is shown as a count in body.
        for (int i = 0; i < Math.min(ROWS, minds.size()); i++) {
            OneiroNetwork.Mind mind = minds.get(i);
            addRenderableWidget(new UiButton(14, LIST_Y + i * ROW_H, 232, ROW_H - 2, row(mind),
                    UiButton.Style.SECONDARY, () -> School.ONEIROMANCY.accent(),
                    () -> choose(mind)).selected(() -> chosen.map(mind.id()::equals).orElse(false)));
        }

        line = new EditBox(font, 14, 162, 168, 18, tr("line"));
        // Matches the server's 256 chat character limit, so a typed line is not rejected for
        // length.
        line.setMaxLength(256);
        line.setHint(tr("line.hint"));
        line.setValue(typed);
        addRenderableWidget(line);
        setInitialFocus(line);

        addRenderableWidget(new UiButton(188, 161, 58, 20, tr("send"), UiButton.Style.PRIMARY,
                () -> School.ONEIROMANCY.accent(), this::send));
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT), 14, 10,
                School.ONEIROMANCY.accent());

        Ui.eyebrow(g, font, tr("minds", 256).getString().toUpperCase(Locale.ROOT),
                14, 36, -6253699);
        if (minds.isEmpty()) {
            g.text(font, tr("none", 256), 14, LIST_Y + 4, -3293275, false);
            g.text(font, tr("none.how"), 14, LIST_Y + 16, -6253699, false);
        } else if (minds.size() > ROWS) {
            // Count the minds that did not fit in the list.
            g.text(font, tr("more", minds.size() - ROWS), 14, LIST_Y + ROWS * ROW_H + 1, -6253699, false);
        }

        Ui.eyebrow(g, font, tr("line").getString().toUpperCase(Locale.ROOT), 14, 150, -6253699);
        Component price = tr("cost", String.format(Locale.ROOT, "%.0f", cost));
        Ui.textRight(g, font, price, 246, 150, -3293275, false);

        tip(142, 6, 88, 16, mx, my, School.ONEIROMANCY.accent(),
                tr(closed ? "door.closed.tip" : "door.open.tip"));
        tip(14, 150, 232, 10, mx, my, School.ONEIROMANCY.accent(), tr("cost.tip"));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Sends on Enter or keypad Enter only while the line box has focus; other keys fall
        // through to the screen.
        if ((event.key() == KEY_ENTER || event.key() == KEY_KP_ENTER) && line != null && line.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(event);
    }

    // --- rows ---

    private Component row(OneiroNetwork.Mind mind) {
        MutableComponent text = Component.literal(mind.name())
                .append(Component.literal("  ·  ").withColor(-6253699))
                .append(tr("blocks", mind.blocks()).withColor(-3293275));
        if (mind.teammate()) {
            text.append(Component.literal("  ·  ").withColor(-6253699))
                    .append(tr("team").withColor(-6560950));
        }
        return text;
    }

    private void choose(OneiroNetwork.Mind mind) {
        chosen = Optional.of(mind.id());
        // Tell the server now, not only when the line is sent, so the choice is remembered.
        ClientPacketDistributor.sendToServer(new OneiroNetwork.HoldThread(mind.id()));
    }

    private void toggleDoor() {
        closed = !closed;
        ClientPacketDistributor.sendToServer(new OneiroNetwork.CloseMind(closed));
        // The door's label changes, and widgets cache their message.
        rebuildWidgets();
    }

    private Component doorLabel() {
        return tr(closed ? "door.closed" : "door.open");
    }

    private void send() {
        String text = line == null ? "" : line.getValue().strip();
        Optional<OneiroNetwork.Mind> to = chosen
                .flatMap(id -> minds.stream().filter(m -> m.id().equals(id)).findFirst());
        // Nothing to reach, or nothing to say: send nothing.
        if (text.isEmpty() || to.isEmpty() || minecraft.player == null) {
            return;
        }
        // Through the public command, so the server validates the same way it would for anyone.
        minecraft.player.connection.sendCommand("melnevex whisper " + to.get().name() + " " + text);
        // The screen closes after sending, whatever the server later decides about the whisper.
        onClose();
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.whisper." + key, args);
    }
}
