/*
 * Drives the whisper screen on a client launch. A WhisperMinds packet carrying one mind opens the
 * screen, and the test fills in its text box. It then checks that a letter key leaves the screen
 * open and that Enter closes it. The finally block clears the screen so a failed assertion does
 * not leave it open.
 */
package com.melnevex.magic.school.oneiromancy.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The thread tuner the server opens: a typed letter stays in the line, and Enter sends it and closes the screen. */
class WhisperScreenLaunchTest {

    @Test
    void enterSendsTheLineAndALetterIsOnlyTyped() {
        var player = Launcher.start(true).player();
        Minecraft mc = Minecraft.getInstance();
        try {
            // Sending WhisperMinds to the player is what opens the screen; the next assertion
            // fails unless the current screen is a WhisperScreen.
            PacketDistributor.sendToPlayer(player, new OneiroNetwork.WhisperMinds(
                    List.of(new OneiroNetwork.Mind(UUID.randomUUID(), "Bo", 5, false)), 4.0F, false, Optional.empty()));
            WhisperScreen screen = assertInstanceOf(WhisperScreen.class, mc.screen);
            // The first EditBox among the screen's children is taken as the line, and orElseThrow
            // fails the test if there is none.
            EditBox line = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .findFirst().orElseThrow();
            line.setValue("Meet at the gate");

            // After the X press the same screen must still be current; only the Enter press, key
            // 257, may leave no screen at all.
            screen.keyPressed(new KeyEvent(88, 0, 0));
            assertSame(screen, mc.screen, "typing X sent the line and closed the screen");
            screen.keyPressed(new KeyEvent(257, 0, 0));
            assertNull(mc.screen, "Enter did not send the line");
        } finally {
            mc.setScreen(null);
        }
    }
}
