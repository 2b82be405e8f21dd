// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    /** The commands this client sent, newest last. */
    private final java.util.List<String> sentCommands = new java.util.ArrayList<>();

    public void sendCommand(String command) { sentCommands.add(command); }
    public java.util.List<String> sentCommands() { return sentCommands; }
}
