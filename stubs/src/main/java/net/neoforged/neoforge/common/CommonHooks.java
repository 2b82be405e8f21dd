// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: only what this project calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
