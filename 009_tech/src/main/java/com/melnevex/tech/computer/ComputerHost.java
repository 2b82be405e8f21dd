package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;

/**
 * What a {@link TerminalMenu} drives: a kernel with a screen. A terminal, a chassis in a rack, a
 * router, or a console's view of one of them.
 */
public interface ComputerHost {

    /** The kernel whose desktop the screen shows. */
    Kernel kernel();

    /** Whether the machine is running (powered and switched on). */
    boolean isOnline();

    /** The small numbers the screen shows beside the desktop (power, load...). */
    ContainerData screenData();

    /** The power switch. */
    void toggleMasterPower();

    /** One input event from a viewer: a key, typed text or a click, encoded by the client. */
    void input(Player player, byte[] event);

    /** The drive bays a viewer may fill; none for hosts without bays. */
    Container driveBays();

    /** Whether the player may keep the screen open. */
    boolean stillValid(Player player);

    /** The host the screen really shows; a console's view answers with its target. */
    default ComputerHost target() {
        // Every host but a console's view shows itself.
        return this;
    }

    /** A menu button; false when the host has no such button. */
    default boolean button(Player player, int id) {
        // Hosts without buttons turn down every id, so the caller can tell the press was not
        // handled.
        return false;
    }
}
