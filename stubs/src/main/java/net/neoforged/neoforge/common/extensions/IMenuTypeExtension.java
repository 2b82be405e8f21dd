// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what this project calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
