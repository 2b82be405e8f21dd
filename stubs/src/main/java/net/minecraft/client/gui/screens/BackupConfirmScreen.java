// Stand-in for Minecraft's net.minecraft.client.gui.screens.BackupConfirmScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen(Component title) {
        super(title);
    }
}
