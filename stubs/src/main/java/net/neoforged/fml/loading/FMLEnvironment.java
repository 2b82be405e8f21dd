// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: only what this project calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
