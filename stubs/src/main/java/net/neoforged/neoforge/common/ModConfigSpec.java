// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what this project calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class IntValue {
    }
}
