// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IBlockExtension: only what this project calls.
package net.neoforged.neoforge.common.extensions;

public interface IBlockExtension {
}
