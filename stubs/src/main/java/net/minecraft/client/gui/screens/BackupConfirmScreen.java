// Stand-in for Minecraft's net.minecraft.client.gui.screens.BackupConfirmScreen: only what this project calls.
package net.minecraft.client.gui.screens;

public class BackupConfirmScreen {
}
