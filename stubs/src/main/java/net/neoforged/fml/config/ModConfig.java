// Stand-in for FML's net.neoforged.fml.config.ModConfig: only what this project calls.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;
    }
}
