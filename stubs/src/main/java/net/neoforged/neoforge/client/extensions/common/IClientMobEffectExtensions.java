// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientMobEffectExtensions {
}
