// Stand-in for NeoForge's net.neoforged.neoforge.network.connection.ConnectionType: only what this project calls.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    OTHER,
    NEOFORGE;
}
