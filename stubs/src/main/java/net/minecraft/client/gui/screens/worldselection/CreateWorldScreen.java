// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen extends net.minecraft.client.gui.screens.Screen {
    private final WorldCreationUiState uiState = new WorldCreationUiState();
    private final Runnable onClosed;

    protected CreateWorldScreen(Runnable onClosed) {
        super(net.minecraft.network.chat.Component.translatable("selectWorld.create"));
        this.onClosed = onClosed;
    }

    public WorldCreationUiState getUiState() { return uiState; }

    /** Opens a fresh create-world screen; {@code onClosed} runs when it is left. */
    public static void openFresh(net.minecraft.client.Minecraft minecraft, Runnable onClosed) {
        minecraft.setScreen(new CreateWorldScreen(onClosed));
    }
}
